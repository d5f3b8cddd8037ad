package com.cyvizo.xcs.util

import android.util.Base64

/**
 * Reads the payload of a scanned QR code, which is Base64 text.
 */
object ScanQRHttpRequestUtil {
    /**
     * The UTF-8 text that [data] encodes in Base64, or null when [data] is not Base64.
     */
    fun decodeFromBase64(data: String): String? {
        return try {
            String(Base64.decode(data, Base64.DEFAULT), Charsets.UTF_8)
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}
