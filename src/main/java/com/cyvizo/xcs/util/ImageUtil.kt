package com.cyvizo.xcs.util

import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.File
import java.io.FileOutputStream

/**
 * Bitmap rotation from the EXIF orientation, and writing bitmaps to JPEG files.
 */
object ImageUtil {
    /**
     * The rotation, in degrees (0, 90, 180 or 270), that the EXIF orientation of the image at
     * [path] asks for; 0 when it has none or cannot be read.
     */
    fun readPictureDegree(path: String): Int {
        return try {
            degreeOf(ExifInterface(path))
        } catch (e: Exception) {
            e.printStackTrace()
            0
        }
    }

    internal fun degreeOf(exif: ExifInterface): Int {
        return when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    }

    /**
     * [bitmap] turned clockwise by [degree]; the same bitmap when [degree] is 0.
     */
    fun rotateImage(bitmap: Bitmap, degree: Int): Bitmap {
        if (degree == 0) {
            return bitmap
        }
        val matrix = Matrix()
        matrix.postRotate(degree.toFloat())
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Writes [bitmap] to [file] as a JPEG of full quality, creating the parent folders. Returns
     * false when there is no bitmap or the write fails.
     */
    fun compressBitmapToFile(bitmap: Bitmap?, file: File): Boolean {
        if (bitmap == null) {
            return false
        }
        return try {
            file.parentFile?.mkdirs()
            FileOutputStream(file).use {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
