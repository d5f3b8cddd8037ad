/*
 * Copies bundled asset trees (main project, extensions, language files, original data) into the
 * app root directory once per app version, and installs extensions staged under exts/temp. Each
 * copy method skips only when a preference key holds the current "versionName_versionCode" and its
 * target directory exists. Otherwise it clears the old target, copies the asset into the root
 * directory, and records the version only when the copy reports success. Most failures delete the
 * whole root directory, so every resource is copied again on the next call.
 */
package com.cyvizo.xcs.util

import android.content.Context
import com.cyvizo.xcs.assets.AssetFile
import com.cyvizo.xcs.assets.AssetsManager
import com.cyvizo.xlink.core.util.FileUtil
import java.io.File

object ExtResHelper {
    fun getAppMainPath(context: Context): String {
        // copyAppMain checks this path for existence, while the asset itself is copied into the
        // root directory above it.
        return FileUtil.getAppRootPth(context) + "/main"
    }

    /**
     * 从asset复制main工程到本地目录，当前版本已复制过则跳过
     */
    fun copyAppMain(context: Context, assetPath: String) {
        val rootFileDir = FileUtil.getAppRootPth(context)
        val rootFile = File(rootFileDir)
        try {
            val mainFile = File(getAppMainPath(context))
            // Both checks are needed: after an app update the stored "1.2_12" no longer matches
            // "1.3_13", and a deleted folder forces a recopy even when the version matches.
            val hasCopy = hasCopyRes(context, "main_copy_version") && mainFile.exists()
            if (hasCopy) {//本地已经存在main工程
                println("copyAppMain->主工程已经存在")
                return
            }
            // Old files are removed first so they do not mix with the new copy.
            if (mainFile.exists()) {
                deleteRecursive(mainFile)
            }
            val result = AssetsManager.copyAsset(context, AssetFile(assetPath), rootFile)
            // When the copy returns false the version is not saved, so the next call tries again.
            if (result) {
                saveCopyRes(context, "main_copy_version")
                println("copyAppMain->主工程已经替换")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // This removes the whole root, including exts and l10n, which resets their own skip
            // checks too.
            deleteRecursive(rootFile)
        }

    }

    /**
     * 从asset复制扩展到本地目录
     */
    fun copyAppExts(context: Context, assetPath: String) {
        val rootFileDir: String = FileUtil.getAppRootPth(context)
        val extDir = "$rootFileDir/exts"
        val extDirFile = File(extDir)

        //已经复制asset中的扩展到本地
        val hasCopy = hasCopyRes(context, "ext_copy_version") && extDirFile.exists()
        if (hasCopy) {
            println("扩展已经存在")
            return
        }
        try {
            // This removes the whole exts tree, including anything staged in exts/temp.
            deleteRecursive(extDirFile)
            val copyAsset = AssetsManager.copyAsset(context, AssetFile(assetPath), File(rootFileDir))
            if (copyAsset) {
                saveCopyRes(context, "ext_copy_version")
            } else {
                // Partial output is removed so the exts folder is missing and the next call copies
                // again.
                deleteRecursive(extDirFile)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            deleteRecursive(extDirFile)
        }
    }

    /**
     * 检测是否有新的扩展
     */
    fun checkNewExts(context: Context) {
        val rootFileDir: String = FileUtil.getAppRootPth(context)
        val extDir = "$rootFileDir/exts"
        val newExtTempDir = "$extDir/temp"
        val newExtTempFile = File(newExtTempDir)
        if (!newExtTempFile.exists()) {
            return
        }
        val newExtFileList = newExtTempFile.listFiles()
        // Each entry in temp replaces the entry with the same name in exts; for example,
        // exts/temp/foo replaces exts/foo.
        for (newExtFile in newExtFileList) {
            val extPath = "$extDir/" + newExtFile.name
            deleteRecursive(File(extPath))
            // A failed copy is printed and the next extension goes on, since this runs in
            // MainActivity.onCreate.
            try {
                FileHelper.copyDir(newExtFile.absolutePath, extPath)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Temp is removed even when some copies failed, so those extensions are not tried again.
        deleteRecursive(newExtTempFile)
    }

    fun copyAppLang(context: Context, assetPath: String) {
        val rootFileDir: String = FileUtil.getAppRootPth(context)
        val extDirFile = File(rootFileDir)
        try {
            val langDir = "$rootFileDir/l10n"
            val langFile = File(langDir)

            //已经复制asset中的语言文件到本地
            val hasCopy = hasCopyRes(context, "lang_copy_version") && langFile.exists()
            if (hasCopy) {
                return
            }
            if (langFile.exists()) {
                deleteRecursive(langFile)
            }
            val result = AssetsManager.copyAsset(context, AssetFile(assetPath), File(rootFileDir))
            if (result) {
                saveCopyRes(context, "lang_copy_version")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // This deletes the root directory, not only l10n.
            deleteRecursive(extDirFile)
        }
    }

    fun copyOriginData(context: Context, assetPath: String) {
        val rootFileDir: String = FileUtil.getAppRootPth(context)
        val extDirFile = File(rootFileDir)
        try {
            val langDir = "$rootFileDir/originalData"
            val langFile = File(langDir)

            //已经复制asset中的原始数据到本地
            val hasCopy = hasCopyRes(context, "original_data_copy_version") && langFile.exists()
            if (hasCopy) {
                return
            }
            if (langFile.exists()) {
                deleteRecursive(langFile)
            }
            val result = AssetsManager.copyAsset(context, AssetFile(assetPath), File(rootFileDir))
            if (result) {
                saveCopyRes(context, "original_data_copy_version")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            deleteRecursive(extDirFile)
        }
    }


    private fun hasCopyRes(context: Context, key: String): Boolean {
        // A missing key yields "", which never equals a version id because that id always contains
        // "_".
        val saveVersion = SPUtil.getInstance(context).getString(key, "")
        if (saveVersion == getVersionId(context)) {
            return true
        }
        return false
    }

    private fun saveCopyRes(context: Context, key: String) {
        SPUtil.getInstance(context).save(key, getVersionId(context))
    }

    private fun getVersionId(context: Context): String {
        // For example, "2.1.0" and 45 give "2.1.0_45", so a change to either value triggers a
        // recopy.
        return AppInfoUtil.getVersionName(context) + "_" + AppInfoUtil.getVersionCode(context)
    }

    /**
     * 删除文件或文件夹
     */
    private fun deleteRecursive(fileOrDirectory: File) {
        // Children go first because File.delete fails on a non-empty directory.
        if (fileOrDirectory.isDirectory) {
            val files: Array<File> = fileOrDirectory.listFiles()
            for (child in files) {
                deleteRecursive(child)
            }
        }
        // The result is ignored; a path that does not exist is simply left alone.
        fileOrDirectory.delete()
    }

    private fun checkDirExist(dir: String) {
        val file = File(dir)
        if (!file.exists()) {
            file.mkdirs()
        }
    }
}
