package com.cyvizo.xcs.util

import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipFile

/**
 * Extracts zip archives.
 */
object UnzipUtil {
    /**
     * Extracts the zip [zipName] in folder [path] into [unzipPath], creating folders as needed and
     * overwriting files of the same name. An entry whose name would land outside [unzipPath]
     * fails the extraction, and so does a file that is not a zip. Returns whether every entry was
     * extracted.
     */
    fun unpackZip(path: String?, zipName: String, unzipPath: String): Boolean {
        val destDir = File(unzipPath)
        return try {
            val destRoot = destDir.canonicalPath + File.separator
            // ZipFile reads the central directory, so a file that is not a zip throws here.
            ZipFile(File(path, zipName)).use { zip ->
                for (entry in zip.entries()) {
                    val outFile = File(destDir, entry.name)
                    if (!outFile.canonicalPath.startsWith(destRoot)) {
                        throw SecurityException("Zip entry outside the target folder: ${entry.name}")
                    }
                    if (entry.isDirectory) {
                        outFile.mkdirs()
                    } else {
                        outFile.parentFile?.mkdirs()
                        zip.getInputStream(entry).use { input -> FileOutputStream(outFile).use { input.copyTo(it) } }
                    }
                }
            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
