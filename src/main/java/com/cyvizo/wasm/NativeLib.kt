/*
 * Declares the Kotlin side of the JNI bridge to the native library named "wasm", which loads when
 * the class is first initialized. Every function except those in the companion is external, so its
 * body lives in native code and this file only fixes names, parameter types and return types.
 * Inputs arrive as Bitmaps, raw byte arrays or file paths, and results come back as Bitmaps,
 * status numbers, strings or model objects.
 */
package com.cyvizo.wasm

import android.graphics.Bitmap
import com.cyvizo.wasm.models.CorrectAndRecognitionResult
import com.cyvizo.wasm.models.ImageCorrectParameter
import com.cyvizo.wasm.models.MaterialRecognitionResult

/**
 * Holds no fields, so OpenCVHelper can create a fresh instance for each call.
 */
class NativeLib {

    companion object {
        // Loads the 'wasm' native library when the class is initialized.
        init {
            // Runs once, before any external function can be resolved; if the library is absent
            // this throws UnsatisfiedLinkError and the class cannot be used.
            System.loadLibrary("wasm")
        }
    }

    /**
     * Takes its points as a single String rather than an array, unlike correctAndRecognition.
     */
    external fun correctP1(bitmap: Bitmap, jpoints: String, thick: Float, cx: Float, cy: Float): Bitmap
    external fun correctM1(bitmap: Bitmap, jpoints: String, thick: Float): Bitmap
    /**
     * SecondCalibData is not imported, so it must be declared in this same package.
     */
    external fun applySecondCalib(bitmap: Bitmap, width: Int, height: Int, point: String): SecondCalibData

    /**
     * A native method that is implemented by the 'wasm' native library,
     * which is packaged with this application.
     */
    external fun stringFromJNI(): String

    external fun correctLocation(
        bitmap: Bitmap,
        w: Int,
        h: Int,
        sceneW: Int,
        sceneH: Int,
        minWidth: Float,
        minHeight: Float,
    ): Bitmap

    /**
     * Returns Unit, so any output or failure is visible only through files in outPutDir.
     */
    external fun sliceImage(sliceNumber: Int, imagePath: String, outPutDir: String, fileName: String)

    external fun resize(imgPath: String,destPath: String,destWidth: Int, destHeight: Int, bitmapDegree: Int)

    external fun bitmapResize(data: ByteArray,
                     src_width:Float,
                     src_height:Float,
                     dst_width:Float,
                     dst_height:Float,
                    destFilePath:String):Int

    /**
     * OpenCVHelper passes its intrinsicPath argument here as exeDir.
     */
    external fun calibration(imgPath: String, onnxModelPath: String, exeDir: String): String

    external fun callRecognition(imgPath: String, onnxModelPath: String): MaterialRecognitionResult

    external fun correctAndRecognition(
        parameter: ImageCorrectParameter,
        correctImagePath: String,
        fullImagePath: String
    ): CorrectAndRecognitionResult

    external fun calDataWithMode(
        mode: String,
        grayArray: ByteArray,
        width: Int,
        height:Int,
        threshold:Int,
        destPath:String
    ):Int

    external fun calcuProcTimeFile(path: String):Double

    external fun bitmapGrayDataToImg(inputPath:String,destWeight:Int,destHeight:Int,outputPath:String,alphaPath:String)

    /**
     * The length parameter is passed separately from the array, so the native side does not rely
     * on data.size.
     */
    external fun bitmapToGray(data:ByteArray,length:Int, destPath:String,alphaPath:String):Boolean

    external fun genGcodeToPoints(gCodeFile:String,pointsDir:String):Int

}
