#!/usr/bin/env python3
"""Build steps that Gradle's Android plugin would do, for Maven and Debian's aapt.

explode AAR_DIR CLASSES_OUT RES_OUT
    unpacks each AAR's classes.jar and libs/*.jar into CLASSES_OUT, and its res/, R.txt and
    AndroidManifest.xml into RES_OUT/<aar name>/.
aapt RES_OUT MANIFEST APP_RES ANDROID_JAR R_OUT APK_OUT ASSETS TEST_CONFIG
    rewrites the AAR resources that aapt1 rejects, compiles the app's and the AARs' resources into
    APK_OUT with R classes for the app and each AAR that has resources, and writes Robolectric's
    test_config.properties.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile


def explode(aar_dir, classes_out, res_out):
    os.makedirs(classes_out, exist_ok=True)
    shutil.rmtree(res_out, ignore_errors=True)
    for name in sorted(os.listdir(aar_dir)):
        if not name.endswith('.aar'):
            continue
        dest = os.path.join(res_out, name[:-4])
        with zipfile.ZipFile(os.path.join(aar_dir, name)) as aar:
            for entry in aar.namelist():
                if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                    unpack_jar(aar.read(entry), classes_out)
                elif entry.startswith('res/') or entry in ('R.txt', 'AndroidManifest.xml'):
                    if not entry.endswith('/'):
                        aar.extract(entry, dest)


def unpack_jar(data, out):
    import io
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for entry in jar.namelist():
            if entry.endswith('/'):
                continue
            if entry.startswith('META-INF/') and not entry.endswith('.kotlin_module'):
                continue
            jar.extract(entry, out)


ID_REF = re.compile(r'@\+?id/([A-Za-z0-9_.]+)')


MACRO_REF = re.compile(r'@macro/([A-Za-z0-9_]+)')


def fix_macros(text, macros):
    text = re.sub(r'<macro name="[^"]*">.*?</macro>', '', text, flags=re.S)
    return MACRO_REF.sub(lambda m: macros[m.group(1)], text)


def fix_values(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>',
                  r'<item name="\1" type="dimen" format="fraction">\2</item>', text)

    def styleable(match):
        text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', match.group(0))
        return re.sub(r'<attr format="[^"]*"\s+(name="android:[^"]+")', r'<attr \1', text)
    return re.sub(r'<declare-styleable.*?</declare-styleable>', styleable, text, flags=re.S)


def prepare_res(res_out, work):
    shutil.rmtree(work, ignore_errors=True)
    dirs, packages, ids = [], [], set()
    macros = {}
    for name in sorted(os.listdir(res_out)):
        res = os.path.join(res_out, name, 'res')
        for root, _, files in os.walk(res):
            for f in files:
                if f.endswith('.xml'):
                    text = open(os.path.join(root, f), encoding='utf-8').read()
                    for m in re.finditer(r'<macro name="([^"]+)">(.*?)</macro>', text, re.S):
                        macros[m.group(1)] = m.group(2).strip()
    while any(MACRO_REF.search(v) for v in macros.values()):
        macros = {k: MACRO_REF.sub(lambda m: macros[m.group(1)], v) for k, v in macros.items()}
    for name in sorted(os.listdir(res_out)):
        src = os.path.join(res_out, name)
        res = os.path.join(src, 'res')
        if not os.path.isdir(res):
            continue
        dest = os.path.join(work, name)
        shutil.copytree(res, dest)
        for root, _, files in os.walk(dest):
            for f in files:
                path = os.path.join(root, f)
                if not f.endswith('.xml'):
                    continue
                text = open(path, encoding='utf-8').read()
                ids.update(ID_REF.findall(text))
                text = fix_macros(text, macros)
                if os.path.basename(root).startswith('values'):
                    text = fix_values(text)
                open(path, 'w', encoding='utf-8').write(text)
        dirs.append(dest)
        rtxt = os.path.join(src, 'R.txt')
        if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
            manifest = open(os.path.join(src, 'AndroidManifest.xml'), encoding='utf-8').read()
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    return dirs, packages, ids


def aapt(res_out, manifest, app_res, android_jar, r_out, apk_out, assets, test_config):
    work = os.path.join(os.path.dirname(apk_out), 'aar-res-fixed')
    dirs, packages, ids = prepare_res(res_out, work)
    for root, _, files in os.walk(app_res):
        for f in files:
            if f.endswith('.xml'):
                ids.update(ID_REF.findall(open(os.path.join(root, f), encoding='utf-8').read()))
    ids_dir = os.path.join(work, '_ids', 'values')
    os.makedirs(ids_dir)
    with open(os.path.join(ids_dir, 'ids.xml'), 'w') as out:
        out.write('<resources>\n')
        for i in sorted(ids):
            out.write('  <item type="id" name="%s"/>\n' % i)
        out.write('</resources>\n')
    shutil.rmtree(r_out, ignore_errors=True)
    os.makedirs(r_out)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest, '-I', android_jar,
           '-S', app_res]
    for d in dirs:
        cmd += ['-S', d]
    cmd += ['-S', os.path.join(work, '_ids'), '-J', r_out, '-F', apk_out]
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    if packages:
        cmd += ['--extra-packages', ':'.join(sorted(set(packages)))]
    subprocess.run(cmd, check=True)
    os.makedirs(os.path.dirname(test_config), exist_ok=True)
    with open(test_config, 'w') as out:
        out.write('android_merged_manifest=%s\n' % os.path.abspath(manifest))
        out.write('android_resource_apk=%s\n' % os.path.abspath(apk_out))
        out.write('android_merged_assets=%s\n' % os.path.abspath(assets))
        out.write('android_custom_package=com.cyvizo.xcs\n')


if __name__ == '__main__':
    if sys.argv[1] == 'explode':
        explode(*sys.argv[2:5])
    else:
        aapt(*sys.argv[2:10])
