/*
 * Resizes a page-supplied image for the "image" service when either side exceeds bitmapMaxSize,
 * and otherwise just reports its size. imageOptimize converts the requested path to a local path,
 * measures the image with a bounds-only decode, and reads its rotation degree from PhotoUtil.
 * Large images are copied into a cleared image cache directory and resized by NativeLib into a
 * second cache file, and the reply carries that file's service path. Small images are answered
 * with the original path. Both replies wrap width, height and path in CompressPicData.
 */
package com.cyvizo.xcs.js_service

import android.app.Activity
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.util.Log
import com.google.gson.Gson
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.NoMatchMethodException
import com.cyvizo.mbmiddleware.ParamsException
import com.cyvizo.mbmiddleware.Request
import com.cyvizo.mbmiddleware.Response
import com.cyvizo.wasm.NativeLib
import com.cyvizo.xcs.FilePathHelper
import com.cyvizo.xcs.data.CompressPicData
import com.cyvizo.xcs.data.PicData
import com.cyvizo.xcs.util.PhotoUtil
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream

/**
 * Pixel limit for either side; imageOptimize resizes only when a side is strictly larger, so
 * exactly 1500 passes through.
 */
private const val bitmapMaxSize = 1500

class XImageService(override val delegate: MBResponseDelegate) : MBService {
    override fun process(activity: Activity, request: Request, callback: (Response) -> Unit) {
        when (request.method) {
            "imageOptimize" -> {
                // Params must be a non-empty map holding imagePath, validated and coerced to
                // String the same way as the app service's fields.
                val aImagePath =
                    request.params ?: throw ParamsException("Params is null")
                if (aImagePath is Map<*, *>) {
                    if (aImagePath.isEmpty()) {
                        throw ParamsException("Params is empty")
                    }
                } else {
                    throw RuntimeException("params is not a obj, can not use this function")
                }
                val realParams = aImagePath as Map<String, Any?>
                val imagePath = try {
                    (realParams["imagePath"]
                        ?: throw NullPointerException()) as String
                } catch (e: NullPointerException) {
                    throw ParamsException("There is no param named imagePath!")
                } catch (e: ClassCastException) {
                    (Gson().fromJson(
                        Gson().toJson(realParams["imagePath"]),
                        String::class.java
                    ))
                } catch (e: Exception) {
                    throw ParamsException(e.message ?: "")
                }
                println("imagePath = $imagePath")
                // An HTTP-style path becomes a local one; if the result still starts with
                // localhost, a second FilePathHelper conversion is applied.
                var path = FilePathHelper.requestHttpPathToLocalPath(imagePath)
                if (path.startsWith("localhost")) {
                    path = FilePathHelper.requestPathToLocalPath(path)
                }
                val uri = Uri.parse(path)
                // Only the bounds are decoded here, and that stream is closed afterwards, so the
                // copy below opens a new one from the same source.
                val newOpts = getPicSrcOption(activity, uri, path)
                var outWidth = newOpts.outWidth
                var outHeight = newOpts.outHeight
                Log.d("TAG", "isMain:" + (Looper.getMainLooper() == Looper.myLooper()))
                val degree = PhotoUtil.getBitmapDegree(activity, uri, path)
                // Keeps the aspect ratio while capping the longer side: 3000x2000 gives scale 1.5
                // and 1500x1000, while 1000x4000 gives scale 0.25 and 375x1500. An image that
                // fails to decode reports -1 for both sides and goes to the else branch.
                if (outWidth > bitmapMaxSize || outHeight > bitmapMaxSize) {
                    val scale: Double = outWidth.toDouble() / outHeight.toDouble()
                    outWidth = if (scale >= 1) {
                        bitmapMaxSize
                    } else {
                        (bitmapMaxSize * scale).toInt()
                    }
                    outHeight = if (scale >= 1) {
                        (bitmapMaxSize / scale).toInt()
                    } else {
                        bitmapMaxSize
                    }
                    // Absolute paths are read as files; anything else, such as a content Uri, goes
                    // through the content resolver, matching getPicSrcOption.
                    val iStream: InputStream? = if (path.startsWith("/")) {
                        FileInputStream(path)
                    } else {
                        activity.contentResolver.openInputStream(uri)
                    }

                    //创建临时文件
                    val fileSuffix = PhotoUtil.extSuffix(path, activity)
                    val file = PhotoUtil.getImageCacheFile(activity, fileSuffix)
                    val parentFile = file.parentFile
                    // Empties the directory of the first cache file before the second cache file
                    // is requested and filled.
                    parentFile?.run {
                        //清除之前的
                        val files = listFiles()
                        files?.forEach {
                            it.delete()
                        }
                    }
                    // fileCache receives an unmodified copy of the source and is the resize input,
                    // while file is the resize output.
                    val fileCache =
                        PhotoUtil.getImageCacheFile(activity, fileSuffix)
                    iStream.use {
                        fileCache.apply {
                            if (!exists()) {
                                createNewFile()
                            }
                        }
                        FileOutputStream(fileCache).use { outputStream ->
                            iStream?.copyTo(outputStream)
                        }
                    }
                    iStream?.close()

                    val targetWidth: Int
                    val targetHeight: Int
                    // Degree values 0 and 2 hand the computed width to targetHeight and the height
                    // to targetWidth; other values keep them. The same pair is both passed to
                    // resize and reported.
                    when (degree) {
                        0, 2 -> {
                            targetHeight = outWidth
                            targetWidth = outHeight
                        }
                        else -> {
                            targetHeight = outHeight
                            targetWidth = outWidth
                        }
                    }
                    // NativeLib reads fileCache and writes the resized image to file, with the
                    // degree passed along; the reply gives file's service path.
                    NativeLib().resize(fileCache.path, file.path, targetWidth, targetHeight, degree)
                    callback(
                        Response(
                            request.header,
                            wrapPicInfo(
                                targetWidth,
                                targetHeight,
                                FilePathHelper.localPathToServicePath(file.path)
                            )
                        )
                    )
                } else {
                    // Images within the limit are left untouched, and the caller's original
                    // imagePath is returned with the measured size.
                    callback(
                        Response(
                            request.header,
                            wrapPicInfo(
                                outWidth,
                                outHeight,
                                imagePath
                            )
                        )
                    )
                }

            }
            else -> throw NoMatchMethodException(request.service, request.method)
        }
    }

    /**
     * Reads the degree and then the bounds from the same stream and returns them as (width,
     * height, degree). The stream is not closed here, so the caller owns it.
     */
    fun getBitmapInfo(inputStream: InputStream): Triple<Int, Int, Int> {
        val degree = PhotoUtil.getBitmapDegree(inputStream)
        val options = getPicSrcOption(inputStream)
        return Triple(options.outWidth, options.outHeight, degree)
    }

    /**
     * Packs the size and path into the CompressPicData shape sent back to the page.
     */
    private fun wrapPicInfo(width: Int, height: Int, path: String): Any {
        return CompressPicData(
            PicData(width, height),
            path
        )
    }

    private fun getPicSrcOption(
        act: Activity,
        uri: Uri,
        path: String
    ): BitmapFactory.Options {
        val iStream: InputStream? = if (path.startsWith("/")) {
            FileInputStream(path)
        } else {
            act.contentResolver.openInputStream(uri)
        }
        val newOpts = BitmapFactory.Options()
        // With inJustDecodeBounds set, decodeStream allocates no bitmap and only fills outWidth
        // and outHeight.
        newOpts.inJustDecodeBounds = true
        iStream.use {
            BitmapFactory.decodeStream(it, null, newOpts)
        }
        return newOpts
    }

    /**
     * Same bounds-only decode as the overload above, but leaves the stream open.
     */
    private fun getPicSrcOption(inputStream: InputStream): BitmapFactory.Options {
        val newOpts = BitmapFactory.Options()
        newOpts.inJustDecodeBounds = true
        BitmapFactory.decodeStream(inputStream, null, newOpts)
        return newOpts
    }
}
