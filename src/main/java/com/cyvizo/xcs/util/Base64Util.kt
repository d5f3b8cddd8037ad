/*
 * Converts between image files, data-URI Base64 text and text files. imageFileToBase64 produces
 * PNG Base64 with the data-URI prefix, and saveBase64ToFile stores such text. readBase64FromFile
 * reads it back with the prefix removed, and base64ToFile decodes bare Base64 to bytes.
 */
package com.cyvizo.xcs.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException

/**
 * Base64与图片文件转换工具类
 */
object Base64Util {
    const val base64Head = "data:image/png;base64,"
    fun imageFileToBase64(file: String): String? {
        // decodeFile returns null for a missing or undecodable file; the resulting exception on
        // compress is caught, so the method returns null.
        val bitmap = BitmapFactory.decodeFile(file)
        try {
            val out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            out.flush()
            out.close()
            val imgBytes = out.toByteArray()
            // Base64.DEFAULT inserts line breaks into the output, so the text spans several lines.
            return base64Head + Base64.encodeToString(imgBytes, Base64.DEFAULT)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    fun saveBase64ToFile(base64: String, temFile: File): Boolean {
        if (!temFile.exists()) {
            temFile.createNewFile()
        }
        return try {
            // FileWriter without append mode replaces any existing contents.
            val fw = FileWriter(temFile)
            try {
                fw.flush()
                fw.write(base64)
            } finally {
                fw.close()
            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    fun readBase64FromFile(filePath: String): String? {
        try {
            val fileReader = FileReader(filePath)
            val bufferedReader = BufferedReader(fileReader)
            val content = StringBuilder()
            var line: String?
            try {
                while (bufferedReader.readLine().also { line = it } != null) {
                    // Each line, including the last, gets "\n" appended, so the result ends with a
                    // newline.
                    content.append(line).append("\n")
                }
            } finally {
                bufferedReader.close()
                fileReader.close()
            }
            // Removes every occurrence of the prefix, not just a leading one.
            return content.toString().replace(base64Head, "")
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    @Throws(IOException::class)
    fun base64ToFile(base64ImageData: String, file: File) {
        if (!file.exists()) {
            file.createNewFile()
        }
        var fos: FileOutputStream? = null
        try {
            // Opening the stream truncates the file before decoding, so a decode failure leaves it
            // empty.
            fos = FileOutputStream(file)
            val decodedString: ByteArray = Base64.decode(base64ImageData, Base64.DEFAULT)
            fos.write(decodedString)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            if (null != fos) {
                fos.flush()
                fos.close()
            }
        }
    }


}
