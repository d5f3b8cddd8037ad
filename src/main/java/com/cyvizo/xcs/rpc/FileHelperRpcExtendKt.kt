/*
 * Provides File and String extensions for recursive deletion, copying one file's bytes into
 * another through streams, and creating a fresh empty file after building any missing parent
 * folders.
 */
package com.cyvizo.xcs.rpc

import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

fun File.deleteAll(): Boolean {
    if (!this.exists()) {
        Log.d("File.deleteAll", "文件不存在")
        return false
    }
    if (this.isDirectory) {
        val childs = this.listFiles()
        // Recursion reaches every nested file, but only plain files are passed to delete, so the
        // folders themselves stay.
        for (it in childs!!) {
            it.deleteAll()
        }
    } else {
        this.delete()
    }
    return true
}

@Throws(IOException::class)
fun File.copyTo(file: File) {

    FileInputStream(this).use { input ->
        FileOutputStream(file).use { output ->
            input.copyTo(output)
        }
    }
}

@Throws(IOException::class)
fun String.newFile(): File {
    val file = File(this)
    // Any file already at the path is removed first, so the file returned starts out empty.
    if (file.exists()) file.delete()
    var parent = file.parentFile
    while (parent != null && !parent.exists()) {
        parent.mkdirs()
        parent = parent.parentFile
    }
    file.createNewFile()

    return file
}
