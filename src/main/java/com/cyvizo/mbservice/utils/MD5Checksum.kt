package com.cyvizo.mbservice.utils

import java.io.File
import java.security.MessageDigest

/**
 * MD5 of a file's content.
 */
object MD5Checksum {

    /**
     * The MD5 of the file at [filePath] as 32 lower-case hex digits. Throws if the file can't be
     * read.
     */
    @JvmStatic
    fun getMD5Checksum(filePath: String): String {
        val digest = MessageDigest.getInstance("MD5")
        File(filePath).inputStream().use { input ->
            val buffer = ByteArray(8 * 1024)
            var read: Int
            while (input.read(buffer).also { read = it } != -1) {
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
