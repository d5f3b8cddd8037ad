/*
 * A singleton of file and storage helpers for an Android app. It resolves app and external storage
 * paths, creates, deletes and renames files, reads and writes UTF-8 text, zips and unzips with
 * optional progress callbacks, copies from assets, files and content URIs, and shares a file
 * through FileProvider. No mutable state is kept between calls. getUnRepeatFile backs writeFileO,
 * renameFile and copyFileToInternalPath so that existing files are not overwritten. unzipFile and
 * unzipAssets both funnel into unzipStream, which checks every entry through resolveZipEntry,
 * while zipFile recurses through addFileToZip.
 */
package com.cyvizo.mbservice.utils

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.text.TextUtils
import android.util.Log
import androidx.core.content.FileProvider
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.RandomAccessFile
import java.nio.charset.StandardCharsets
import java.util.Arrays
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

object FileUtil {

    /**
     * Log tag taken from the simple class name; copyFolderFromAssets uses it to log every asset
     * name it visits.
     */
    private val TAG = FileUtil::class.java.getSimpleName()

    /**
     * 获取存储卡根目录
     *
     * @return
     */
    fun getSDRootPath(): String {
        // Falls back to an empty string when no external storage directory is reported, so callers
        // get a String and never null.
        return Environment.getExternalStorageDirectory()?.absolutePath ?: ""
    }

    fun getSDAppFilesPath(context: Context): String {
        // getExternalFilesDir returns null when shared storage is unavailable, which is turned
        // into an empty string here; getAppRootFile below passes that null through instead.
        return context.getExternalFilesDir("")?.absolutePath ?: ""
    }

    fun getAppRootFile(context: Context): File? {
        return context.getExternalFilesDir("")
    }

    /**
     * 获取系统存储路径
     *
     * @return
     */
    fun getInternalPath(): String {
        return Environment.getDataDirectory()?.absolutePath ?: ""
    }

    /**
     * 获取应用内部文件目录
     *
     * @return
     */
    fun getInternalAppPath(context: Context): String {
        return context.getFilesDir().absolutePath
    }

    /**
     * @param path
     * @param fileName 文件名称
     */
    @Throws(IOException::class)
    fun createFile(path: String, fileName: String) {
        // The directory is created before createNewFile, because createNewFile throws IOException
        // when the parent directory is missing.
        val file: File = File(path + File.separator + fileName)
        createDirs(path)
        if (!file.exists()) {
            file.createNewFile()
        }
    }

    /**
     * @param path 文件路径
     */
    @Throws(IOException::class)
    fun createFile(path: String) {
        // The part of the path returned by folder() is the directory created first, for the same
        // reason as in the two-argument overload.
        val folder: String = path.folder()
        val file: File = File(path)
        createDirs(folder)
        if (!file.exists()) {
            file.createNewFile()
        }
    }

    /**
     * 创建文件夹
     *
     * @param folder
     */
    fun createDirs(folder: String) {
        val f = File(folder)
        if (!f.exists()) {
            // mkdirs also creates any missing parent levels; its boolean result is ignored.
            f.mkdirs()
        }
    }

    /**
     * 删除文件
     *
     * @param filePath
     */
    fun deleteFile(filePath: String) {
        val file: File = File(filePath)
        deleteFileOrDir(file)
    }

    /**
     * 删除文件或者文件夹
     *
     * @param file
     */
    fun deleteFileOrDir(file: File) {
        // A missing path is a silent no-op rather than an error.
        if (!file.exists()) {
            return
        }
        if (file.isFile()) {
            file.delete()
        } else {
            // Children are deleted first because File.delete fails on a non-empty directory; a
            // null listFiles result (I/O error) is treated as no children.
            for (listChild in file.listFiles() ?: arrayOf()) {
                // 递归删除子文件
                deleteFileOrDir(listChild)
            }
            file.delete()
        }
    }

    /**
     * 写数据至文件（RandomAccessFile）
     *
     * @param content 要写的内容
     * @param path 文件路径
     * @param fileName 文件名称
     * @param isRewrite 是否重写,true表示重写整个文件
     */
    @Throws(IOException::class)
    fun writeFileR(content: String, path: String, fileName: String, isRewrite: Boolean = true) {
        val file: File = File(path + File.separator + fileName)
        if (!file.exists()) {
            createFile(path, fileName)
        }
        // Mode "rw" creates the file if it is still missing and allows both reading and writing.
        val randomAccessFile: RandomAccessFile = RandomAccessFile(file, "rw")
        try {
            // On rewrite the length is set first and writing starts at offset 0, so older trailing
            // bytes are cut off; otherwise the pointer moves to the end and the content is
            // appended.
            if (isRewrite) {
                randomAccessFile.setLength(content.length.toLong())
                randomAccessFile.seek(0)
            } else {
                randomAccessFile.seek(randomAccessFile.length())
            }
            randomAccessFile.write(content.toByteArray())
        } finally {
            randomAccessFile.close()
        }
    }

    /**
     * 从文件中读数据（RandomAccessFile）
     *
     * @param path 文件的存储目录
     * @param fileName 文件名称
     * @return 数据
     */
    @Throws(IOException::class)
    fun readFileRA(path: String, fileName: String): String {
        val file: File = File(path + File.separator + fileName)
        if (!file.exists()) {
            return ""
        }
        val buffer = StringBuilder()
        // The whole file is read into one buffer sized to the file length, then decoded as UTF-8.
        val randomAccessFile: RandomAccessFile = RandomAccessFile(file, "rw")
        try {
            randomAccessFile.seek(0)
            val buf: ByteArray = ByteArray(randomAccessFile.length().toInt())
            if (randomAccessFile.read(buf) != -1) {
                buffer.append(String(buf, Charsets.UTF_8))
            }
        } finally {
            randomAccessFile.close()
        }
        return buffer.toString()
    }

    /**
     * 从文件中读数据（字符流）
     *
     * @param path 文件的存储目录
     * @param name 文件名称
     * @return 数据
     */
    @Throws(IOException::class)
    fun readFileIS(path: String, name: String): String {
        // Returns an empty string for a missing file instead of throwing.
        val file: File = File(path + File.separator, name)
        if (!file.exists()) {
            return ""
        }
        val content = StringBuilder("")
        val inputStream = BufferedReader(
            InputStreamReader(
                FileInputStream(file),
                StandardCharsets.UTF_8
            )
        )
        try {
            var line: String?
            while (null != inputStream.readLine().also { line = it }) {
                content.append(line)
                content.append("\n")
            }
        } finally {
            // Closing the BufferedReader also closes the wrapped InputStreamReader and
            // FileInputStream.
            inputStream.close()
        }
        return content.toString()
    }

    /**
     * 将数据写入到文件中
     *
     * @param content 要传入的数据
     * @param path 文件的存储目录
     * @param fileName 文件名称
     * @param isAppend 是否追加
     */
    @Throws(IOException::class)
    fun writeFileO(content: String?, path: String, fileName: String, isAppend: Boolean = false) {
        var ops: FileOutputStream? = null
        var opsw: OutputStreamWriter? = null
        try {
            var file: File = File(path + File.separator + fileName)
            // Three cases: a missing file is created and written; an existing file in append mode
            // is appended to; an existing file without append leaves the old file untouched and
            // writes to a new uniquely named sibling from getUnRepeatFile.
            if (!file.exists()) {
                createFile(path, fileName)
            } else if (!isAppend) {
                file = getUnRepeatFile(path, fileName)
                file.createNewFile()
            }
            ops = FileOutputStream(file, isAppend)
            opsw = OutputStreamWriter(ops, StandardCharsets.UTF_8)
            opsw.write(content)
        } finally {
            // The writer is closed before the raw stream so that its buffered characters are
            // flushed into the file first.
            if (opsw != null) {
                opsw.close()
            }
            ops?.close()
        }
    }

    /**
     * Returns only the regular files directly inside rootPath, with no recursion, ordered newest
     * first; a missing or unreadable folder gives an empty list.
     */
    fun listFilePath(rootPath: String, prefix: String = ""): ArrayList<String> {
        val rootFile: File = File(rootPath)
        val resultList: ArrayList<String> = ArrayList<String>()
        if (!rootFile.exists()) {
            return resultList
        }
        val files: Array<File> = rootFile.listFiles() ?: return resultList
        // The comparator returns 1 when o2 is newer, which puts the most recently modified files
        // first; the Long difference is mapped to -1, 0 or 1 rather than cast to Int.
        Arrays.sort(files) { o1: File, o2: File ->
            val diff: Long = o2.lastModified() - o1.lastModified()
            when {
                (diff > 0) -> 1
                (diff == 0L) -> 0
                else -> -1
            }
        }
        for (i in files.indices) {
            var itemPath: String = files.get(i).getAbsolutePath()
            if (!TextUtils.isEmpty(prefix)) {
                // A non-empty prefix is joined in front of the absolute path with the platform
                // separator.
                itemPath = prefix + File.separator + itemPath
            }
            if (files.get(i).isFile) {
                resultList.add(itemPath)
            }
        }
        return resultList
    }

    /**
     * 清空文件夹
     *
     * @param path
     */
    fun emptyDir(path: String) {
        // The folder is removed with all its contents and then recreated, so the path exists
        // afterwards even if it did not before.
        deleteFile(path)
        createDirs(path)
    }

    /**
     * 修改文件名称
     *
     * @param filePath
     * @param newName
     * @return
     */
    fun renameFile(filePath: String, newName: String): Boolean {
        val oldNameFile: File = File(filePath)
        // A missing source throws a RuntimeException rather than returning false.
        if (!oldNameFile.exists()) {
            throw RuntimeException("File dose not exist!")
        }
        val parentPath = oldNameFile.getParent() ?: ""
        // The new name is resolved inside the same parent folder and made unique first, so an
        // existing file there is never replaced; the result is whatever renameTo reports.
        val file: File = getUnRepeatFile(parentPath, newName)
        return oldNameFile.renameTo(file)
    }

    /**
     * 如果存在相同名称的文件,则对新的文件命名
     *
     * @param folderPath 文件夹路径
     * @param fileNameWithExtension 文件名（包含后缀）
     * @return 一个不重复文件名的文件
     */
    fun getUnRepeatFile(folderPath: String, fileNameWithExtension: String): File {
        // If "a.txt" does not exist it is returned unchanged; otherwise, assuming fileName and
        // extension yield "a" and "txt", the candidates tried are "a-1.txt", "a-2.txt" and so on
        // until a free one is found.
        var file: File = File(folderPath + File.separator + fileNameWithExtension)
        val fileName: String = fileName(fileNameWithExtension)
        val extension: String = extension(fileNameWithExtension)
        var flag: Int = 0
        if (file.exists()) {
            for (i in 1 until Int.MAX_VALUE) {
                flag++
                file = File(
                    folderPath + File.separator + fileName + '-' + flag + (if (extension.length > 0) "." + extension else "")
                )
                if (!file.exists()) {
                    break
                }
            }
        }
        return file
    }

    /**
     * 解压缩文件到指定文件夹
     *
     * @param zipFilePath 压缩包地址
     * @param destinationFolderPath 解压到那个文件夹
     */
    @Throws(IOException::class)
    fun unzipFile(
        zipFilePath: String, destinationFolderPath: String,
        onProgress: ((Float) -> Unit)? = null
    ) {
        val zipFile: File = File(zipFilePath)
        val destFolder: File = File(destinationFolderPath)
        // Both checks throw RuntimeException, not IOException, so callers catching only
        // IOException will not catch them.
        if (!zipFile.exists()) {
            throw RuntimeException("Zip file does not exist")
        }
        if (!zipFile.isFile) {
            throw RuntimeException("Zip file is not a file")
        }
        if (!destFolder.exists()) {
            // mkdir creates only the last path level, so the parent of the destination folder must
            // already exist.
            destFolder.mkdir()
        }
        // A factory lambda is passed rather than an open stream because unzipStream reads the
        // archive twice.
        unzipStream({ FileInputStream(zipFile) }, destFolder, onProgress)
    }

    /**
     * 从assets路径解压缩文件到指定文件夹
     *
     * @param zipFilePath     压缩包地址
     * @param destinationFolderPath 解压到那个文件夹
     */
    @Throws(IOException::class)
    fun unzipAssets(
        context: Context, zipFilePath: String,
        destinationFolderPath: String, onProgress: ((Float) -> Unit)? = null
    ) {
        val destFolder: File = File(destinationFolderPath)
        if (!destFolder.exists()) {
            destFolder.mkdir()
        }
        // Each call of the lambda opens the asset again, giving unzipStream a fresh stream for
        // each of its two passes.
        unzipStream({ context.getAssets().open(zipFilePath) }, destFolder, onProgress)
    }

    // 先计算文件个数，再逐个解压；open 每次打开一个新的压缩包流
    @Throws(IOException::class)
    private fun unzipStream(open: () -> InputStream, destFolder: File, onProgress: ((Float) -> Unit)?) {
        // First pass: only counts non-directory entries, so the progress fraction in the second
        // pass has a denominator.
        val countInputStream: ZipInputStream = ZipInputStream(open())
        var fileCount = 0f
        try {
            var countEntry: ZipEntry? = countInputStream.nextEntry
            while (countEntry != null) {
                if (!countEntry.isDirectory) {
                    ++fileCount
                }
                countInputStream.closeEntry()
                countEntry = countInputStream.nextEntry
            }
        } finally {
            countInputStream.close()
        }

        // Second pass over a newly opened stream; both passes assume the opener returns the same
        // archive content each time.
        val zipInputStream: ZipInputStream = ZipInputStream(open())
        try {
            var entry: ZipEntry? = zipInputStream.nextEntry
            var hasUnzipFileCount = 0f
            while (entry != null) {
                // Every entry name is checked before anything is written, so an entry resolving
                // outside destFolder aborts the extraction with IOException.
                val outputFile: File = resolveZipEntry(destFolder, entry.name)
                if (entry.isDirectory) {
                    outputFile.mkdirs()
                } else {
                    // Parent folders are created because an archive may list a file before, or
                    // without, its directory entry.
                    outputFile.parentFile?.mkdirs()
                    val buffer: ByteArray = ByteArray(1024)
                    val outputStream: FileOutputStream = FileOutputStream(outputFile)
                    try {
                        var len: Int = zipInputStream.read(buffer)
                        // Reading continues while read returns a positive count; ZipInputStream
                        // returns -1 at the end of the current entry.
                        while (len > 0) {
                            outputStream.write(buffer, 0, len)
                            len = zipInputStream.read(buffer)
                        }
                    } finally {
                        outputStream.close()
                    }
                    if (onProgress != null)
                        // Progress is reported once per extracted file as done/total; with 4 files
                        // the callback sees 0.25, 0.5, 0.75 and 1.0. A zero count never reaches
                        // the division because the callback runs only after a file that the first
                        // pass also counted.
                        onProgress.invoke(++hasUnzipFileCount / fileCount)
                }
                zipInputStream.closeEntry()
                entry = zipInputStream.nextEntry
            }
        } finally {
            zipInputStream.close()
        }
    }

    // 解析压缩包条目的输出文件，并确保其位于目标文件夹内
    @Throws(IOException::class)
    private fun resolveZipEntry(destFolder: File, entryName: String): File {
        val outputFile = File(destFolder, entryName)
        // The destination's canonical path resolves symlinks and "." or ".." segments, so the
        // comparison works on real locations.
        val basePath: String = File(destFolder, "").canonicalPath
        val prefix: String = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        val outputPath: String = outputFile.canonicalPath
        // For destFolder "/data/out", the entry "sub/a.txt" resolves to "/data/out/sub/a.txt" and
        // passes, while "../x.txt" resolves to "/data/x.txt" and throws. The separator-terminated
        // prefix keeps a sibling such as "/data/outer" from matching.
        if (outputPath != basePath && !outputPath.startsWith(prefix)) {
            throw IOException("Zip entry is outside of the target folder: $entryName")
        }
        return outputFile
    }

    /**
     * 将文件或文件夹压缩到指定的压缩包
     *
     * @param sourcePath 源文件路径
     * @param zipFilePath 压缩包地址
     */
    @Throws(IOException::class)
    fun zipFile(
        sourcePath: String, zipFilePath: String,
        onProgress: ((Float) -> Unit)? = null
    ) {
        val sourceFile: File = File(sourcePath)
        val zipFile: File = File(zipFilePath)
        if (!sourceFile.exists()) {
            throw RuntimeException("Source file does not exist!")
        }
        if (!zipFile.exists()) {
            // Only missing parent folders are created; an existing zip file is overwritten,
            // because FileOutputStream truncates it.
            zipFile.parentFile?.mkdirs()
        }
        val outputStream: FileOutputStream = FileOutputStream(zipFile)
        val zipOutputStream: ZipOutputStream = ZipOutputStream(outputStream)
        try {
            // Starting with an empty parent means a single file becomes a top-level entry, while
            // for a folder its own name becomes the first path segment of each entry.
            addFileToZip(sourceFile, zipOutputStream, "", onProgress)
        } finally {
            // Closing the ZipOutputStream writes the archive's central directory and also closes
            // the underlying FileOutputStream.
            zipOutputStream.close()
        }
    }

    // 递归地把文件或文件夹写入压缩流，progressCallback 报告当前文件的写入进度
    @Throws(IOException::class)
    private fun addFileToZip(
        file: File, zipOutputStream: ZipOutputStream, parentDir: String,
        progressCallback: ((Float) -> Unit)? = null
    ) {
        if (file.isDirectory) {
            // Only regular files become entries, so empty folders are not written to the archive;
            // an unreadable folder is skipped.
            val fileList: Array<File> = file.listFiles() ?: return
            for (tempFile in fileList) {
                // Entry paths always use "/" whatever the platform separator, as zip entry names
                // expect; zipping folder "docs" holding "img/a.png" gives the entry
                // "docs/img/a.png".
                val tempParentDir = if (parentDir.length > 0) parentDir + "/" + file.name else file.name
                addFileToZip(tempFile, zipOutputStream, tempParentDir, progressCallback)
            }
        } else {
            val inputStream: FileInputStream = FileInputStream(file)
            try {
                val buffer: ByteArray = ByteArray(1024)
                val zipEntry: ZipEntry = ZipEntry(
                    if (parentDir.length > 0) parentDir + "/" + file.name else file.name
                )
                zipOutputStream.putNextEntry(zipEntry)
                var len: Int
                var progress: Float = 0f
                while ((inputStream.read(buffer).also { len = it }) != -1) {
                    zipOutputStream.write(buffer, 0, len)
                    // Progress is per file and restarts at 0 for each one: a 2048-byte file with
                    // this 1024-byte buffer reports 0.5 then 1.0, and an empty file reports
                    // nothing.
                    progress += len
                    if (progressCallback != null) {
                        progressCallback.invoke(progress / file.length())
                    }
                }
                zipOutputStream.closeEntry()
            } finally {
                inputStream.close()
            }
        }
    }

    /**
     * 从assets中复制文件夹下的所有文件到指定路径
     *
     * @param context             容器
     * @param rootDirFullPath 根目录
     * @param targetDirFullPath  目标目录
     */
    @Throws(IOException::class)
    fun copyFolderFromAssets(context: Context, rootDirFullPath: String, targetDirFullPath: String) {
        // list returns the names directly under the asset folder; an asset path that is a file or
        // missing usually yields an empty array.
        val listFiles: Array<String>? = context.getAssets().list(rootDirFullPath)
        if (listFiles != null) {
            for (name in listFiles!!) {
                // 如果资源包含 . 认为非文件夹
                Log.d(TAG, "name-$rootDirFullPath/$name")
                // Any name containing a dot is copied as a file, and any other name is treated as
                // a subfolder: it is created in the target and recursed into.
                if (name.contains(".")) {
                    copyFileFromAssets(
                        context,
                        "$rootDirFullPath/$name",
                        "$targetDirFullPath/$name"
                    )
                } else {
                    val childRootDirFullPath: String = "$rootDirFullPath/$name"
                    val childTargetDirFullPath: String = "$targetDirFullPath/$name"
                    val childFile = File(childTargetDirFullPath)
                    childFile.mkdirs()
                    copyFolderFromAssets(context, childRootDirFullPath, childTargetDirFullPath)
                }
            }
        }
    }

    @Throws(Exception::class)
    fun copyFileOrFolder(sourceFilePath: String, targetFilePath: String) {
        val sourceFile = File(sourceFilePath)
        if (!sourceFile.exists()) {
            throw Exception("Source file does not exist")
        }
        // A single file is copied straight to targetFilePath; a folder is recreated and each child
        // is copied recursively under the same name.
        if (sourceFile.isFile) {
            // 复制文件
            copyFile(sourceFilePath, targetFilePath)
        } else {
            // 创建目标文件夹
            val destFolder = File(targetFilePath)
            destFolder.mkdirs()

            for (file in sourceFile.listFiles() ?: arrayOf()) {
                val tempFilePath = file.absolutePath
                // The child's target name is the last "/" segment of its absolute path, which is
                // the child's own file name.
                val pathParts = tempFilePath.split("/")
                val tempTargetPath =
                    targetFilePath + "/" + pathParts[pathParts.size - 1]
                println(tempTargetPath)
                copyFileOrFolder(file.absolutePath, tempTargetPath)
            }
        }
    }

    /**
     * 从assets中复制文件夹下文件
     *
     * @param context             容器
     * @param assetsFilePath  资源文件路径
     * @param targetFileFullPath 目标文件路径
     */
    @Throws(IOException::class)
    private fun copyFileFromAssets(
        context: Context,
        assetsFilePath: String,
        targetFileFullPath: String
    ) {
        var assetsFileInputStream: InputStream? = null
        var fos: FileOutputStream? = null
        try {
            assetsFileInputStream = context.getAssets().open(assetsFilePath)
            // Missing parent folders of the target are created before the output stream is opened;
            // an existing target file is overwritten.
            java.io.File(targetFileFullPath).parentFile?.mkdirs()
            fos = FileOutputStream(java.io.File(targetFileFullPath))
            val buffer: ByteArray = ByteArray(1024)
            var len: Int = assetsFileInputStream.read(buffer)
            while (len != -1) {
                fos.write(buffer, 0, len)
                len = assetsFileInputStream.read(buffer)
            }
            fos.flush()
        } finally {
            assetsFileInputStream?.close()
            fos?.close()
        }
    }

    /**
     * 读文件
     *
     * @param file
     * @return
     * @throws IOException
     */
    @Throws(IOException::class)
    fun readFile(file: File): ByteArray {
        if (!file.exists()) {
            // Both precondition failures throw RuntimeException, not the declared IOException.
            throw RuntimeException("File \"" + file.absolutePath + "\" dose not exist!")
        }
        if (!file.isFile()) {
            throw RuntimeException("File is not a File!")
        }
        val fis: FileInputStream = FileInputStream(file)
        val buffer: ByteArray = ByteArray(1024)
        val outputStream: ByteArrayOutputStream = ByteArrayOutputStream()
        try {
            var len: Int
            while ((fis.read(buffer).also { len = it }) != -1) {
                outputStream.write(buffer, 0, len)
            }
            // The whole file is buffered in memory and returned as one array.
            return outputStream.toByteArray()
        } finally {
            outputStream.close()
            fis.close()
        }
    }

    @Throws(IOException::class)
    fun readBytesFromUri(context: Context, uri: Uri?): ByteArray? {
        // The non-null assertion throws NullPointerException for a null uri; the result is null
        // when the resolver returns no stream, and the return inside use still closes the stream.
        return context.getContentResolver().openInputStream(uri!!)?.use { input ->
            return input.readBytes()
        }
    }

    /**
     * Queries the provider for the display name column of the first row; stays null if the query
     * gives no cursor or no rows.
     */
    fun getFileNameFromUri(context: Context, uri: Uri?): String? {
        var fileName: String? = null
        val contentResolver: ContentResolver = context.getContentResolver()
        var cursor: Cursor? = null
        try {
            cursor = contentResolver.query(uri!!, null, null, null, null)
            if (cursor != null && cursor.moveToFirst()) {
                val displayNameIndex: Int =
                    cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                fileName = cursor.getString(displayNameIndex)
            }
        } finally {
            cursor?.close()
        }
        return fileName
    }

    @Throws(IOException::class)
    fun copyFile(filePath: String, destPath: String) {
        var inputStream: FileInputStream? = null
        var outputStream: FileOutputStream? = null

        val outputFile: File = File(destPath)
        // The destination folder and an empty destination file are created up front; opening
        // FileOutputStream without append then truncates any existing content.
        val outputFileDir: File = File(destPath.folder())
        if (!outputFileDir.exists()) {
            outputFileDir.mkdirs()
        }
        if (!outputFile.exists()) {
            outputFile.createNewFile()
        }
        try {
            // 创建输入流和输出流
            inputStream = FileInputStream(filePath)
            outputStream = FileOutputStream(outputFile)

            // 读取源文件内容并写入目标文件
            val buffer: ByteArray = ByteArray(1024)
            var length: Int
            // Copying stops at the first non-positive read, which for FileInputStream means end of
            // file.
            while ((inputStream.read(buffer).also { length = it }) > 0) {
                outputStream.write(buffer, 0, length)
            }
        } finally {
            // 关闭流
            if (inputStream != null) {
                inputStream.close()
            }
            if (outputStream != null) {
                outputStream.close()
            }
        }
    }

    /**
     * 将选择的文件，copy到内部存储目录中
     * @param dir 目标文件夹名
     */
    fun copyFileToInternalPath(
            activity: Activity, uri: Uri?,
            dir: String
    ): String {
        // A null uri returns an empty string, the same value used for a failed copy below.
        if (uri == null) {
            return ""
        }
        val projectPath: String = getInternalAppPath(activity) + "/" + dir + "/"
        val rootFilePath: File = File(projectPath)
        if (!rootFilePath.exists()) {
            rootFilePath.mkdirs()
        }

        val selectFileName: String? = getFileNameFromUri(activity, uri)
        // File(it).name keeps only the last path segment of the display name; a missing display
        // name becomes an empty string.
        val fileName: String = selectFileName?.let { File(it).name } ?: ""
        // The copy lands in filesDir/dir under a unique name, so earlier copies with the same name
        // are kept.
        val file: File = getUnRepeatFile(projectPath, fileName)
        var inputStream: InputStream? = null
        var outputStream: FileOutputStream? = null
        try {
            inputStream = activity.getContentResolver().openInputStream(uri)
            outputStream = FileOutputStream(file)
            val buffer: ByteArray = ByteArray(1024)
            var i: Int
            while ((inputStream!!.read(buffer).also { i = it }) != -1) {
                outputStream.write(buffer, 0, i)
            }
            outputStream.flush()
        } catch (e: Exception) {
            e.printStackTrace()
            return ""
        } finally {
            if (null != inputStream) {
                inputStream.close()
            }
            if (null != outputStream) {
                outputStream.close()
            }
        }
        // On success the absolute path of the new private copy is returned.
        return file.getAbsolutePath()
    }

    /**
     * 获取绝对路径
     * @param uri 文件的uri
     */
    private fun getFilePathFromUri(activity: Activity, uri: Uri): String? {
        var filePath: String? = null
        // 判断uri是否是文档类型
        if (DocumentsContract.isDocumentUri(activity, uri)) {
            // A document id such as "primary:Download/a.pdf" is split on ":" into the volume type
            // and the remaining part.
            val docId: String = DocumentsContract.getDocumentId(uri)
            val split: Array<String?> =
                    docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray<String?>()
            val type: String? = split[0]
            if ("primary".equals(type, ignoreCase = true)) {
                // For the primary volume the rest of the id is treated as a path under the
                // external storage root, giving e.g. root + "/Download/a.pdf".
                filePath = getSDRootPath() + "/" + split[1]
            } else {
                // 处理其他类型的URI，查询MediaStore数据库
                val contentUri: Uri = MediaStore.Files.getContentUri("external")
                val selection: String = "_id=?"
                // For other document ids the second part is used as the _id to look up the _data
                // column in the external MediaStore files table.
                val selectionArgs: Array<String?> = arrayOf<String?>(split[1])

                val projection: Array<String?> = arrayOf<String?>(MediaStore.Files.FileColumns.DATA)
                val cursor: Cursor? = activity.getContentResolver()
                    .query(contentUri, projection, selection, selectionArgs, null)
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            val columnIndex: Int =
                                cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA)
                            filePath = cursor.getString(columnIndex)
                        }
                    } finally {
                        cursor.close()
                    }
                }
            }
        } else {
            // A non-document URI is queried directly for its _data column; filePath stays null if
            // no row is returned.
            val projection: Array<String?> = arrayOf<String?>(MediaStore.Files.FileColumns.DATA)
            val cursor: Cursor? =
                activity.getContentResolver().query(uri, projection, null, null, null)
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        val columnIndex: Int =
                            cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA)
                        filePath = cursor.getString(columnIndex)
                    }
                } finally {
                    cursor.close()
                }
            }
        }
        return filePath
    }

    fun getUri(context: Context, file: File): Uri {
        // The authority is the package name plus ".fileProvider", and it must match the
        // FileProvider authority declared in the manifest, otherwise getUriForFile throws
        // IllegalArgumentException.
        val uri: Uri = FileProvider.getUriForFile(
            context,
            context.getPackageName() + ".fileProvider",
            file
        )
        return uri
    }

    fun shareFile(context: Context, filePath: String) {
        val file: File = File(filePath)
        val shareIntent: Intent = Intent()
        shareIntent.setAction(Intent.ACTION_SEND)
        // The MIME type set here is the Android package archive type, whatever file is passed.
        shareIntent.setType("application/vnd.android.package-archive")
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-Activity context, and the read
        // grant lets the receiving app open the content URI.
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        shareIntent.putExtra(Intent.EXTRA_STREAM, getUri(context, file))
        context.startActivity(shareIntent)
    }


}
