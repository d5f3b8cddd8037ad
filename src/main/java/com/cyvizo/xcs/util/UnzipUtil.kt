package com.cyvizo.xcs.util

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipInputStream

/**
 * Extracts zip archives.
 */
object UnzipUtil {
    /**
     * Extracts the zip [zipName] in folder [path] into [unzipPath], creating folders as needed and
     * overwriting files of the same name. An entry whose name would land outside [unzipPath]
     * fails the extraction. Returns whether every entry was extracted.
     */
    fun unpackZip(path: String?, zipName: String, unzipPath: String): Boolean {
        val destDir = File(unzipPath)
        return try {
            val destRoot = destDir.canonicalPath + File.separator
            ZipInputStream(FileInputStream(File(path, zipName)).buffered()).use { zis ->
                var entry = zis.nextEntry
                while (entry != null) {
                    val outFile = File(destDir, entry.name)
                    if (!outFile.canonicalPath.startsWith(destRoot)) {
                        throw SecurityException("Zip entry outside the target folder: ${entry.name}")
                    }
                    if (entry.isDirectory) {
                        outFile.mkdirs()
                    } else {
                        outFile.parentFile?.mkdirs()
                        FileOutputStream(outFile).use { zis.copyTo(it) }
                    }
                    zis.closeEntry()
                    entry = zis.nextEntry
                }
            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
