package com.cyvizo.xcs.ble.util

/**
 * Helpers for logging and matching BLE instruction bytes.
 */
object InstructionUtil {

    /**
     * Two lower-case hex digits per byte, joined by [separator]: [0x45, 0x0a] with "" gives
     * "450a", with " " gives "45 0a".
     */
    fun toHexString(bytes: ByteArray, separator: String): String {
        return bytes.joinToString(separator) { "%02x".format(it.toInt() and 0xFF) }
    }
}
