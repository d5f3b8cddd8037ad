/*
 * Static file utilities: copying directories recursively through a buffered byte copy, packing a
 * directory tree into tar or zip with paths relative to its root, saving a bitmap as a JPEG
 * through MediaStore, clearing and deleting trees, and joining text files line by line. Joining
 * runs combineFiles, then readLineAndWrite per file, then processLine per line, with combineFiles
 * owning and closing the writer. The companion object holds no fields, so calls share no state.
 * Each method closes the streams it opens, but addToZipFile writes into a ZipOutputStream the
 * caller owns and leaves it open.
 */
package com.cyvizo.xcs.util

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.attribute.BasicFileAttributes
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream
import org.apache.commons.compress.utils.IOUtils

class FileHelper {
    /**
     * All helpers live in the companion object, so they are called as FileHelper.name without an
     * instance.
     */
    companion object {

        // 文件夹复制，有效递归
        fun copyDir(sourcePath: String, newPath: String) {
            val start = File(sourcePath)
            val end = File(newPath)
            // list() returns null when sourcePath is not a readable directory, and the !! below
            // then throws NullPointerException.
            val filePath = start.list()
            if (!end.exists())
                // mkdir makes only the last level; recursion creates each level before descending,
                // e.g. copying /a with /a/x/y.txt to /b makes /b, then /b/x, then copies y.txt.
                end.mkdir()
            for (temp in filePath!!) {
                // list() yields bare names, so each is joined back onto sourcePath to test and
                // copy it.
                if (File(sourcePath + File.separator + temp).isDirectory) {
                    copyDir(sourcePath + File.separator + temp, newPath + File.separator + temp)
                } else {
                    copyFile(sourcePath + File.separator + temp, newPath + File.separator + temp)
                }
            }
        }

        /**
         * 自己封装的文件复制，采用输入输出流进行文件复制，文件夹复制可对其进行递归
         *
         * @param sourcePath 源文件绝对路径
         * @param newPath 复制文件到路径
         */
        fun copyFile(sourcePath: String, newPath: String) {
            val start = File(sourcePath)
            val end = File(newPath)
            //delete old file
            if (end.exists()) {
                // An existing target is removed first so the copy replaces it rather than mixing
                // with old bytes.
                end.delete()
            }
            // Missing parent directories are created so FileOutputStream can open the target.
            if (!end.parentFile.exists()) {
                end.parentFile.mkdirs()
            }
            try {
                BufferedInputStream(FileInputStream(start)).use { bis ->
                    BufferedOutputStream(FileOutputStream(end)).use { bos ->
                        val flush = ByteArray(1024)
                        var len: Int
                        // read returns up to 1024 bytes, or -1 at end, so a 2500-byte file is
                        // written as 1024, 1024 and 452.
                        len = bis.read(flush)
                        while (len != -1) {
                            bos.write(flush, 0, len)
                            len = bis.read(flush)
                        }
                        bos.flush()
                    }
                }
            } catch (e: Exception) {
                // Printed, then passed on, so callers learn that the copy failed.
                e.printStackTrace()
                throw e
            }
        }

        /**
         * 获取文件创建时间
         *
         * @param filePath
         * @return 时间戳
         */
        @Throws(IOException::class)
        fun fileCreateTime(filePath: String): Long {
            // Reads the attributes through NIO; a missing path raises an IOException instead of
            // returning a default.
            val path: Path = Paths.get(filePath)
            val attr = Files
                .readAttributes(path, BasicFileAttributes::class.java)
            return attr.creationTime().toMillis()
        }

        /**
         * 文件上次编辑时间
         *
         * @param filePath
         * @return 时间戳
         */
        fun fileLastModifier(filePath: String): Long {
            val d = File(filePath)
            // File.lastModified returns 0 when the file does not exist or cannot be read.
            return d.lastModified()
        }

        /**
         * 文件大小
         *
         * @param filePath
         * @return 文件大小,单位字节
         */
        fun fileLength(filePath: String): Long {
            val d = File(filePath)
            // File.length returns 0 for a missing file.
            return d.length()
        }

        @Throws(IOException::class)
        fun createTarFile(inputDirPath: String, outputTarPath: String) {
            val inputDir = File(inputDirPath)
            // The check runs before the output is opened, so a bad input leaves no archive file
            // behind.
            if (!inputDir.isDirectory) {
                throw IllegalArgumentException("Input path is not a directory.")
            }

            val outputFile = File(outputTarPath)
            FileOutputStream(outputFile).use { fileOutputStream ->
                BufferedOutputStream(fileOutputStream).use { bufferedOutputStream ->
                    TarArchiveOutputStream(bufferedOutputStream).use { tar ->
                        inputDir.walkTopDown().forEach { file ->
                            if (file.isFile) {
                                // The entry name is the path relative to inputDir, e.g.
                                // /data/in/logs/a.txt becomes logs/a.txt; size and time come from
                                // the file.
                                val tarArchiveEntry = TarArchiveEntry(file, file.relativeTo(inputDir).path)
                                FileInputStream(file).use { fileInputStream ->
                                    tar.putArchiveEntry(tarArchiveEntry)
                                    // Entries are put before copying and closed after, as
                                    // TarArchiveOutputStream needs; only regular files get
                                    // entries, so empty directories are left out.
                                    IOUtils.copy(fileInputStream, tar)
                                    tar.closeArchiveEntry()
                                }
                            }
                        }
                    }
                }
            }
        }

        @Throws(IOException::class)
        fun createZipFile(inputDirPath: String, outputZipPath: String) {
            val inputDir = File(inputDirPath)
            if (!inputDir.isDirectory) {
                throw IllegalArgumentException("Input path is not a directory.")
            }

            val outputZipFile = File(outputZipPath)
            FileOutputStream(outputZipFile).use { fileOutputStream ->
                BufferedOutputStream(fileOutputStream).use { bufferedOutputStream ->
                    ZipArchiveOutputStream(bufferedOutputStream).use { zipOutput ->
                        inputDir.walkTopDown().forEach { file ->
                            if (file.isFile) {
                                // Same relative naming as the tar method, computed with
                                // Path.relativize instead.
                                val zipEntry = ZipArchiveEntry(file, inputDir.toPath().relativize(file.toPath()).toString())
                                zipOutput.putArchiveEntry(zipEntry)
                                FileInputStream(file).use { input ->
                                    input.copyTo(zipOutput)
                                }
                                zipOutput.closeArchiveEntry()
                            }
                        }
                    }
                }
            }
            // Printed after every nested stream has closed and the archive is finished.
            println("ZIP file created at: ${outputZipFile.absolutePath}")
        }

        @Throws(IOException::class)
        fun addToZipFile(file: File, zos: ZipOutputStream) {
            var fis: FileInputStream? = null
            try {
                fis = FileInputStream(file)
                // The entry uses only the file name, so no folders appear and a second file with
                // the same name makes putNextEntry throw ZipException.
                val zipEntry = ZipEntry(file.name)
                zos.putNextEntry(zipEntry)
                val bytesIn = ByteArray(1024)
                var read: Int
                while (fis.read(bytesIn).also { read = it } != -1) {
                    zos.write(bytesIn, 0, read)
                }
                zos.closeEntry()
                // Only this method's input stream is closed; zos stays open so the caller can add
                // more entries and finish it.
                fis.close()
            } catch (e: IOException) {
                fis?.close()
                throw e
            }
        }

        @Throws(FileNotFoundException::class)
        fun saveImageToGallery(context: Context, bitmap: Bitmap, fileName: String): Uri? {
            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                // Places the image under the DCIM folder of shared storage.
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM)
            }
            // insert returns null on failure; nothing is then written and null is returned.
            val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
            uri?.let {
                // If no stream can be opened, no bitmap is written and the inserted uri is still
                // returned.
                context.contentResolver.openOutputStream(it)?.use { os ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os)
                }
            }
            return uri
        }

        /**
         * Deletes the contents but keeps the directory itself; delete failures are ignored.
         */
        fun clearDirectory(directory: File) {
            if (directory.exists() && directory.isDirectory) {
                directory.listFiles()?.forEach { file ->
                    if (file.isFile) {
                        file.delete()
                    } else if (file.isDirectory) {
                        // A subdirectory is emptied first because File.delete fails on a non-empty
                        // directory.
                        clearDirectory(file)
                        file.delete()
                    }
                }
            }
        }

        // Strips "M6" from every line except when the line comes from the last file
        fun processLine(line: String, isLast: Boolean): String {
            var result = line
            if (!isLast) {
                result = line.replace("M6", "")
            }
            // Every line gets a newline, e.g. "G0 M6 X1" becomes "G0  X1\n" when isLast is false.
            return "${result}\n"
        }

        @Throws(FileNotFoundException::class)
        fun readLineAndWrite(readFile: File, writeFile: BufferedWriter, isLast: Boolean) {
            // The reader is closed here, but the writer belongs to the caller and stays open.
            readFile.bufferedReader().use { reader ->
                reader.forEachLine { line ->
                    val processedLine = processLine(line, isLast)
                    // forEachLine strips line endings, so "\r\n" input comes out as "\n".
                    writeFile.write(processedLine)
                }
            }
        }

        @Throws(FileNotFoundException::class)
        fun combineFiles(files: List<String>, outputFile: String) {
            val output = File(outputFile)
            // The output is removed before writing starts.
            if (output.exists()) {
                output.delete()
            }

            output.bufferedWriter().use { writer ->
                files.forEachIndexed { index, filePath ->
                    val isLast = index == files.size - 1
                    val inputFile = File(filePath)
                    if (inputFile.exists()) {
                        readLineAndWrite(inputFile, writer, isLast)
                    } else {
                        // Missing files are skipped with a message and do not change which index
                        // counts as last.
                        println("File $filePath does not exist.")
                    }
                }
            }
        }

        fun createDirsByRoot(rootPath: String, targetDirs: String): File {
            val root = File(rootPath)

            if (!root.exists()) {
                root.mkdirs()
            }

            // targetDirs may hold separators, e.g. "a/b" gives root/a/b, and mkdirs makes each
            // level.
            val targetDir = File(root, targetDirs)
            if (!targetDir.exists()) {
                targetDir.mkdirs()
            }

            // The File is returned whether or not the directories could be made.
            return targetDir
        }

        @Throws(IOException::class)
        fun createFileByRootAndDirs(rootPath: String, targetDirs: String, fileName: String): File {
            val targetFile = File(createDirsByRoot(rootPath, targetDirs), fileName)
            if (!targetFile.exists()) {
                // createNewFile makes an empty file only when none exists, so existing content is
                // kept.
                targetFile.createNewFile()
            }
            return targetFile
        }

        fun deleteDirectory(dir: File?): Boolean {
            // A null argument reports failure.
            if (dir == null) return false
            if (dir.isDirectory) {
                val children = dir.list()
                if (children != null) {
                    for (child in children) {
                        // Stops at the first child that cannot be deleted and returns false,
                        // leaving the rest in place.
                        val success = deleteDirectory(File(dir, child))
                        if (!success) {
                            return false
                        }
                    }
                }
            }
            // Deletes the file or now-empty directory; false also results when it did not exist.
            return dir.delete()
        }

        fun deleteFile(path: String): File {
            val file = File(path)
            if (file.exists()) {
                // The delete result is ignored and a directory is removed only if empty; the File
                // is returned either way.
                file.delete()
            }
            return file
        }
    }
}
