// Part of the stand-ins for the native libraries 'wasm' and 'xcs_cpp_module' (ShadowNativeLib,
// ShadowXcsCppModule): the image work they share, done with Android's Bitmap API.
package com.cyvizo.wasm

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import kotlin.math.roundToInt

/**
 * Reading and writing the images and raw pixel data that the native calls take and give: raw data
 * is RGBA, 4 bytes a pixel, or gray, 1 byte a pixel, row by row.
 */
internal object StandInImages {

    /** Writes [bitmap] to [file] as PNG, WEBP or (any other extension) JPEG; false on failure. */
    fun write(bitmap: Bitmap, file: File): Boolean {
        val format = when (file.extension.lowercase()) {
            "png" -> Bitmap.CompressFormat.PNG
            "webp" -> Bitmap.CompressFormat.WEBP
            else -> Bitmap.CompressFormat.JPEG
        }
        file.parentFile?.mkdirs()
        return file.outputStream().use { bitmap.compress(format, 100, it) }
    }

    /**
     * The image at [path]; null when there is no such file (Robolectric's legacy BitmapFactory
     * makes up a bitmap for a missing file).
     */
    fun decode(path: String): Bitmap? = if (File(path).isFile) BitmapFactory.decodeFile(path) else null

    /** The width and height of the image at [path]; null when there is none. */
    fun size(path: String): Pair<Int, Int>? {
        if (!File(path).isFile) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        return if (bounds.outWidth > 0 && bounds.outHeight > 0) bounds.outWidth to bounds.outHeight else null
    }

    /** The image at [src] written again to [dst]; false when [src] is not an image. */
    fun copy(src: String, dst: String): Boolean {
        val bitmap = decode(src) ?: return false
        return write(bitmap, File(dst))
    }

    fun fromRgba(data: ByteArray, width: Int, height: Int): Bitmap {
        val colors = IntArray(width * height) {
            val at = it * 4
            (data[at + 3].u shl 24) or (data[at].u shl 16) or (data[at + 1].u shl 8) or data[at + 2].u
        }
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888)
    }

    fun toRgba(bitmap: Bitmap): ByteArray {
        val colors = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(colors, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val data = ByteArray(colors.size * 4)
        colors.forEachIndexed { i, c ->
            data[i * 4] = (c shr 16).toByte()
            data[i * 4 + 1] = (c shr 8).toByte()
            data[i * 4 + 2] = c.toByte()
            data[i * 4 + 3] = (c ushr 24).toByte()
        }
        return data
    }

    /** The luma (ITU-R BT.601) of a red, green and blue value, 0 to 255. */
    fun gray(r: Int, g: Int, b: Int): Int = (0.299 * r + 0.587 * g + 0.114 * b).roundToInt()

    val Byte.u: Int get() = toInt() and 0xff
}
