package com.cyvizo.xcs.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.util.UUID

/**
 * Picking photos and files, reading a photo's EXIF rotation, and the folder of image cache files.
 * A path that starts with "/" is a file; any other path is read through the content resolver.
 */
object PhotoUtil {
    private const val IMAGE_CACHE_DIR = "image_cache"

    /**
     * Opens the gallery for one image; the result comes to [activity] under [requestCode].
     */
    fun startAlbum(activity: Activity, requestCode: Int) {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intent.type = "image/*"
        activity.startActivityForResult(intent, requestCode)
    }

    /**
     * Opens a picker for one file of any type; the result comes to [activity] under [requestCode].
     */
    fun startFileSelected(activity: Activity, requestCode: Int) {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "*/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        activity.startActivityForResult(intent, requestCode)
    }

    /**
     * The rotation in degrees (0, 90, 180 or 270) from the EXIF data of the image at [path]
     * ([uri] is read when [path] is not a file path); 0 when unknown.
     */
    fun getBitmapDegree(context: Context, uri: Uri, path: String): Int {
        return try {
            if (path.startsWith("/")) {
                ImageUtil.readPictureDegree(path)
            } else {
                context.contentResolver.openInputStream(uri)?.use { getBitmapDegree(it) } ?: 0
            }
        } catch (e: Exception) {
            e.printStackTrace()
            0
        }
    }

    /**
     * The rotation in degrees from the EXIF data in [inputStream]; 0 when unknown. The stream is
     * not closed.
     */
    fun getBitmapDegree(inputStream: InputStream): Int {
        return try {
            ImageUtil.degreeOf(ExifInterface(inputStream))
        } catch (e: Exception) {
            e.printStackTrace()
            0
        }
    }

    /**
     * The file extension of the image, without the dot: from the file name for a file path, from
     * the MIME type for a content URI; "jpg" when neither tells.
     */
    fun extSuffix(path: String, context: Context): String {
        val suffix = if (path.startsWith("/")) {
            File(path).extension
        } else {
            val mimeType = context.contentResolver.getType(Uri.parse(path))
            MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) ?: ""
        }
        return suffix.ifEmpty { "jpg" }
    }

    /**
     * A new, not yet created file with a unique name and the given suffix in the image cache
     * folder (`<cache>/image_cache`), which is created if needed.
     */
    fun getImageCacheFile(context: Context, suffix: String): File {
        val dir = File(context.cacheDir, IMAGE_CACHE_DIR)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return File(dir, "${UUID.randomUUID()}.$suffix")
    }

    /**
     * Writes the image at [path] turned clockwise by [degree] to a new image cache file and returns
     * that file's path; on failure the original [path].
     */
    fun correctImage(context: Context, degree: Int, path: String): String {
        return try {
            val input = if (path.startsWith("/")) {
                FileInputStream(path)
            } else {
                context.contentResolver.openInputStream(Uri.parse(path))
            }
            val bitmap = input?.use { BitmapFactory.decodeStream(it) } ?: return path
            val rotated = ImageUtil.rotateImage(bitmap, degree)
            val suffix = extSuffix(path, context)
            val outFile = getImageCacheFile(context, suffix)
            val format = when (suffix.lowercase()) {
                "png" -> Bitmap.CompressFormat.PNG
                "webp" -> Bitmap.CompressFormat.WEBP
                else -> Bitmap.CompressFormat.JPEG
            }
            FileOutputStream(outFile).use { rotated.compress(format, 100, it) }
            outFile.path
        } catch (e: Exception) {
            e.printStackTrace()
            path
        }
    }
}
