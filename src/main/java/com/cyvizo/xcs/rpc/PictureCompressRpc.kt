/*
 * Handles the "imageOptimize" RPC. It maps the requested path to either a local file or a content
 * URI and reads only the image bounds. If either side exceeds bitmapMaxSize, it copies the source
 * into the image cache, passes it to NativeLib with a target size and rotation, and replies
 * through rpcSend with the final dimensions and a service path. Images within the limit are
 * answered at once with their own dimensions and the requested path. Any other method goes to
 * extMethod, or raises NoMatchMethodException when extMethod is null.
 */
package com.cyvizo.xcs.rpc

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.google.gson.JsonArray
import com.cyvizo.mbmiddleware.NoMatchMethodException
import com.cyvizo.wasm.NativeLib
import com.cyvizo.xcs.FilePathHelper
import com.cyvizo.xcs.data.CompressPicData
import com.cyvizo.xcs.data.PicData
import com.cyvizo.xcs.util.PhotoUtil
import com.cyvizo.xlink.core.IRpc
import com.cyvizo.xlink.core.IRpcSend
import com.cyvizo.xlink.core.InstructionParse
import com.cyvizo.xlink.core.RpcRequest
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream

/**
 * act supplies the contentResolver and the Context passed to PhotoUtil, rpcSend delivers every
 * response, and extMethod receives any method other than imageOptimize.
 */
class PictureCompressRpc(
    private val act: FragmentActivity,
    private val rpcSend: IRpcSend,
    private val extMethod: ((RpcRequest) -> Unit)? = null
) : IRpc {
    companion object {
        /**
         * Pixel limit for the longer side; both target dimensions are derived from it.
         */
        val bitmapMaxSize = 1500
    }

    override fun handle(rpcRequest: RpcRequest) {
        if (rpcRequest.method == "imageOptimize") {
            val array = rpcRequest.params
            // params is parsed as a JSON array whose first element is the image path; an empty
            // array makes data[0] throw.
            val data = InstructionParse.gson.fromJson(array, JsonArray::class.java)
            val imagePath = data[0].asString
            val uriPath = FilePathHelper.requestHttpPathToLocalPath(imagePath)
            val uri = Uri.parse(uriPath)
            // Only the bounds are decoded, so outWidth and outHeight are filled without allocating
            // pixels; if decoding fails they stay -1, which routes the image to the no-compression
            // branch.
            val newOpts = getPicSrcOption(uri, uriPath)
            val picWidth = newOpts.outWidth
            val picHeight = newOpts.outHeight
            // Used only for the log line; nothing branches on it.
            val isMain = Looper.getMainLooper() == Looper.myLooper()
            Log.d("TAG", "isMain:$isMain")


            // Either side alone triggers compression, so 1600x900 is compressed even though its
            // height is small.
            if (picWidth > bitmapMaxSize || picHeight > bitmapMaxSize) {
                // 大图压缩
                val ratio = picWidth.toDouble() / picHeight
                val dstWidth = if (ratio >= 1) {
                    bitmapMaxSize
                } else {
                    (bitmapMaxSize * ratio).toInt()
                }
                val dstHeight = if (ratio >= 1) {
                    (bitmapMaxSize / ratio).toInt()
                } else {
                    bitmapMaxSize
                }


                // Absolute paths are opened directly; anything else goes through the resolver,
                // which can return null, hence the safe calls below.
                val mInputStream = if (uriPath.startsWith("/")) {
                    FileInputStream(uriPath)
                } else {
                    act.contentResolver.openInputStream(uri)
                }

                val imageSuffix = PhotoUtil.extSuffix(uriPath, act)
                val outFile = PhotoUtil.getImageCacheFile(act, imageSuffix)
                // Clear previously cached images before writing new ones
                outFile.parentFile?.listFiles()?.forEach { it.delete() }

                // Copying the source to a cache file gives NativeLib a plain file path whatever
                // the original URI scheme was.
                val inputFilePath = PhotoUtil.getImageCacheFile(act, imageSuffix)
                mInputStream.use {
                    if (!inputFilePath.exists()) {
                        inputFilePath.createNewFile()
                    }
                    FileOutputStream(inputFilePath).use { output ->
                        mInputStream?.copyTo(output)
                    }
                }
                mInputStream?.close()
                // Rotation is read from the original uri and path, not from the copy.
                val bitmapDegree = PhotoUtil.getBitmapDegree(act, uri, uriPath)
                val nativeLib = NativeLib()
                nativeLib.resize(
                    inputFilePath.path,
                    outFile.path,
                    dstWidth,
                    dstHeight,
                    bitmapDegree
                )


                var imagePath = outFile.path
                // When a rotation exists, the path returned by PhotoUtil.correctImage is reported
                // instead of outFile.
                if (bitmapDegree != 0) {
                    imagePath =
                        PhotoUtil.correctImage(act, bitmapDegree, outFile.path)
                }

                // A quarter turn swaps the sides, so for 90 or 270 degrees a 1500x1000 target is
                // reported as 1000x1500.
                when (bitmapDegree) {
                    90, 270 -> {
                        rpcSend.sendResponse(
                            rpcRequest,
                            wrapPicInfo(
                                dstHeight, dstWidth,
                                FilePathHelper.localPathToServicePath(imagePath)
                            )
                        )
                    }
                    else -> {
                        rpcSend.sendResponse(
                            rpcRequest,
                            wrapPicInfo(
                                dstWidth, dstHeight,
                                FilePathHelper.localPathToServicePath(imagePath)
                            )
                        )
                    }
                }


            } else {

                // 不需要压缩，直接返回
                rpcSend.sendResponse(
                    rpcRequest,
                    wrapPicInfo(picWidth, picHeight, imagePath)
                )
            }

        } else {
            // extMethod returns Unit, so the elvis only throws when extMethod itself is null.
            extMethod?.invoke(rpcRequest) ?: throw NoMatchMethodException(
                rpcRequest.service,
                rpcRequest.method
            )
        }
    }

    /**
     * Both reads consume the same stream in order, first the rotation and then the bounds, and the
     * result is returned as (width, height, degree).
     */
    fun getBitmapInfo(inputStream: InputStream): Triple<Int, Int, Int> {
        val bitmapDegree = PhotoUtil.getBitmapDegree(inputStream)
        val newOpts = getPicSrcOption(inputStream)
        val picWidth = newOpts.outWidth
        val picHeight = newOpts.outHeight
        return Triple(picWidth, picHeight, bitmapDegree)
    }

    /**
     * Packs the dimensions and path into CompressPicData, the payload sent back to the caller.
     */
    private fun wrapPicInfo(
        picWidth: Int,
        picHeight: Int,
        imagePath: String
    ): Any = CompressPicData(
        PicData(
            picWidth,
            picHeight
        ),
        imagePath
    )

    /**
     * Opens its own stream with the same path-or-URI rule as handle and closes it through use, so
     * handle has to reopen the source to copy it.
     */
    private fun getPicSrcOption(uri: Uri, uriPath: String): BitmapFactory.Options {
        val mInputStream =
            if (uriPath.startsWith("/")) FileInputStream(uriPath) else act.contentResolver.openInputStream(
                uri
            )

        val newOpts = BitmapFactory.Options()
        newOpts.inJustDecodeBounds = true
        mInputStream.use { BitmapFactory.decodeStream(it, null, newOpts) }
        return newOpts
    }

    /**
     * Leaves the stream open; closing it is up to the caller.
     */
    private fun getPicSrcOption(inputStream: InputStream): BitmapFactory.Options {
        val newOpts = BitmapFactory.Options()
        newOpts.inJustDecodeBounds = true
        BitmapFactory.decodeStream(inputStream, null, newOpts)
        return newOpts
    }

    /**
     * Creates a "compress" folder under the app's external files directory on demand and returns
     * its path.
     */
    fun getSdCardDirectory(context: Context): String {
        val sdDir =
            context.getExternalFilesDir("")
        val cacheDir = File(sdDir, "compress")
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
        return cacheDir.path
    }

    private fun getImageCacheDir(context: Context): File? {
        return getImageCacheDir(context, "image_cache")
    }

    /**
     * Returns the named subfolder of externalCacheDir, creating it if needed, or null when there
     * is no external cache or the folder cannot be made.
     */
    private fun getImageCacheDir(context: Context, cacheName: String): File? {
        val cacheDir =
            context.externalCacheDir
        if (cacheDir != null) {
            val result = File(cacheDir, cacheName)
            if (result.mkdirs() || result.exists() && result.isDirectory) return result
        }
        return null
    }


}
