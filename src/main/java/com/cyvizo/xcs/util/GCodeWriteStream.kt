/*
 * Keeps one appending FileOutputStream per file path so a file can be written across several
 * calls. getWriteStream opens the stream lazily and caches it. setWriteFinish flushes and closes
 * the stream, then stores null, which isWriteFinish reads as finished. A path that was never
 * opened also counts as finished.
 */
package com.cyvizo.xcs.util

import com.cyvizo.xlink.core.util.FileUtil
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object GCodeWriteStream {
    val writeGCodeMap = hashMapOf<String, FileOutputStream?>()

    fun isWriteFinish(fileName: String): Boolean {
        val result = writeGCodeMap[fileName]
        return result == null
    }

    fun getWriteStream(fileName: String): FileOutputStream {
        var outputStreamWriter = writeGCodeMap[fileName]
        if (outputStreamWriter == null) {
            outputStreamWriter = createOutputStream(fileName)
            writeGCodeMap[fileName] = outputStreamWriter
        }
        // If createOutputStream returned null, this throws NullPointerException and nothing usable
        // is cached.
        return outputStreamWriter!!
    }

    @Throws(IOException::class)
    fun setWriteFinish(fileName: String) {
        val outputStreamWriter = writeGCodeMap[fileName]
        if (outputStreamWriter != null) {
            outputStreamWriter.flush()
            outputStreamWriter.close()
        }
        // The key is kept with null, so a later getWriteStream reopens the file in append mode
        // after the existing content.
        writeGCodeMap[fileName] = null
    }


    fun createOutputStream(fileName: String): FileOutputStream? {
        val file = File(fileName)
        if (!file.exists()) {
            // The fileName must contain "/"; otherwise lastIndexOf returns -1 and substring
            // throws.
            val lastIndexOf = fileName.lastIndexOf("/")
            val path = fileName.substring(0, lastIndexOf)
            FileUtil.createFile(path, file.name)
        }
        return try {
            FileOutputStream(file, true)
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }
}
