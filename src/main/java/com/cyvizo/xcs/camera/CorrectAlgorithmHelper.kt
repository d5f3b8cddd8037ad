/*
 * Wraps a native image correction call behind a lazily created NativeLib and turns any failure
 * into null.
 */
package com.cyvizo.xcs.camera

import android.graphics.Bitmap
import android.util.Log
import com.cyvizo.wasm.NativeLib
import com.cyvizo.xcs.util.GsonGetHelper

/**
 *
 * 裁剪拉伸
 */
object CorrectAlgorithmHelper {
    private val TAG = CorrectAlgorithmHelper::class.java.simpleName
    private val nativeHelper: NativeLib by lazy {
        NativeLib()
    }

    fun doImageCorrectForDDevice(bitmap: Bitmap, sizeInfo: SizeInfo): Bitmap? {
        Log.e(CorrectHelper.TAG, GsonGetHelper.gson.toJson(sizeInfo))
        return try {
            // Passes the bitmap with its own width and height, plus the target and minimum sizes
            // from sizeInfo; any Throwable, including Error subclasses, is logged and yields null.
            nativeHelper.correctLocation(
                bitmap,
                bitmap.width,
                bitmap.height,
                sizeInfo.width,
                sizeInfo.height,
                sizeInfo.minWidth,
                sizeInfo.minHeight
            )
        } catch (e: Throwable) {
            Log.e(TAG, "doImageCorrectForDDevice err : ${e.message}")
            null
        }
    }
}
