package com.cyvizo.xlink.core.util

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

/**
 * Files under the app root (the app's external files folder) and plain UTF-8 text reads and writes.
 */
object FileUtil {

    /**
     * The external files folder, or the internal one when external storage is not available.
     */
    fun getAppRootFile(context: Context?): File {
        val ctx = requireNotNull(context) { "no context for the app root" }
        return ctx.getExternalFilesDir(null) ?: ctx.filesDir
    }

    fun getAppRootPth(context: Context?): String {
        return getAppRootFile(context).absolutePath
    }

    /**
     * Creates the file and its parent folders if they are missing.
     */
    fun createFile(path: String, fileName: String): File {
        return createFile(path + File.separator + fileName)
    }

    fun createFile(filePath: String): File {
        val file = File(filePath)
        file.parentFile?.mkdirs()
        if (!file.exists()) {
            file.createNewFile()
        }
        return file
    }

    fun createDirs(path: String) {
        File(path).mkdirs()
    }

    fun deleteFile(filePath: String): Boolean {
        return File(filePath).delete()
    }

    /**
     * Deletes everything inside the folder and keeps (or creates) the folder itself.
     */
    fun emptyDir(path: String) {
        val dir = File(path)
        dir.listFiles()?.forEach { it.deleteRecursively() }
        dir.mkdirs()
    }

    /**
     * A bare name stays in the same folder; an absolute path moves the file there.
     */
    fun renameFile(filePath: String, newName: String): Boolean {
        val file = File(filePath)
        val target = File(newName).takeIf { it.isAbsolute } ?: File(file.parentFile, newName)
        return file.renameTo(target)
    }

    /**
     * Absolute paths of the files (not folders) directly in the folder; empty when it doesn't exist.
     */
    fun listFilePath(rootPath: String): List<String> {
        return File(rootPath).listFiles()?.filter { it.isFile }?.map { it.absolutePath }.orEmpty()
    }

    /**
     * The extension without its dot, e.g. "xcs" for "a/b.xcs"; "" when there is none.
     */
    fun getFileType(fileName: String): String {
        return File(fileName).extension
    }

    /**
     * The name without its folder and extension, e.g. "b" for "a/b.xcs".
     */
    fun getFileName(fileName: String): String {
        return File(fileName).nameWithoutExtension
    }

    /**
     * Writes the text, replacing the file and creating its parent folders.
     */
    fun writeFileR(content: String, filePath: String) {
        createFile(filePath).writeText(content)
    }

    /**
     * Appends to the file's text when isAppend is true, replaces it otherwise.
     */
    fun writeFileO(content: String, filePath: String, isAppend: Boolean) {
        val file = createFile(filePath)
        if (isAppend) {
            file.appendText(content)
        } else {
            file.writeText(content)
        }
    }

    /**
     * The file's text, or "" when it doesn't exist.
     */
    fun readFileR(filePath: String): String {
        val file = File(filePath)
        return if (file.isFile) file.readText() else ""
    }

    /**
     * The file's text read through an input stream, or "" when it doesn't exist.
     */
    fun readFileI(filePath: String): String {
        val file = File(filePath)
        if (!file.isFile) {
            return ""
        }
        return FileInputStream(file).use { String(it.readBytes(), Charsets.UTF_8) }
    }

    /**
     * Copies source over dest, creating dest's parent folders.
     */
    @Throws(IOException::class)
    fun copyFileUsingFileChannels(source: File, dest: File) {
        dest.parentFile?.mkdirs()
        FileInputStream(source).channel.use { input ->
            FileOutputStream(dest).channel.use { output ->
                val size = input.size()
                var position = 0L
                while (position < size) {
                    position += input.transferTo(position, size - position, output)
                }
            }
        }
    }
}
