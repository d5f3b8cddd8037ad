/*
 * Copies files from the app's asset folders to device storage and then calls NativeLib with the
 * absolute path of a model file found there. Each native-backed entry point first calls
 * getOnnxModelFilePath, which copies the "onnxModel" assets into filesDir/onnxModel. It then
 * checks that circleDetectModelForMulti.mnn exists and passes its path to a new NativeLib
 * instance. If either step fails, the native call is skipped and the function returns an empty
 * string, a fixed error result or null, depending on the entry point. copyCorrectResource can copy
 * both asset folders in advance.
 */
package com.cyvizo.wasm

import android.content.Context
import android.util.Log
import com.cyvizo.wasm.models.CorrectAndRecognitionResult
import com.cyvizo.wasm.models.ImageCorrectParameter
import com.cyvizo.wasm.models.MaterialRecognitionResult
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object OpenCVHelper {

    fun calibration(context: Context, imgPath: String, intrinsicPath: String): String {
        // getAssetFilePath returns null only when the asset listing is null, so that case ends
        // here with "".
        val onnxModelDirPath: String = getOnnxModelFilePath(context) ?: return ""
        val onnxModelFile = File(onnxModelDirPath, "circleDetectModelForMulti.mnn")
        if (!onnxModelFile.exists()) {
            Log.e("OpenCVLib", "calibration -> onnxModelPath's path ${onnxModelFile.absolutePath} is not exist")
            return ""
        }
        val onnxModelPath: String = onnxModelFile.absolutePath
        val openCVLib = NativeLib()
        return openCVLib.calibration(imgPath, onnxModelPath, intrinsicPath)
    }

    fun callRecognition(context: Context, imgPath: String): MaterialRecognitionResult {
        // Returned unchanged on both early exits, so callers can recognise a skipped native call
        // only by these fixed values.
        val errorResult = MaterialRecognitionResult(0, 0, "", -1)
        val onnxModelDirPath: String = getOnnxModelFilePath(context) ?: return errorResult
        val onnxModelFile = File(onnxModelDirPath, "circleDetectModelForMulti.mnn")
        if (!onnxModelFile.exists()) {
            return errorResult
        }
        val onnxModelPath: String = onnxModelFile.absolutePath
        val openCVLib = NativeLib()
        return openCVLib.callRecognition(imgPath, onnxModelPath)
    }

    private fun getOnnxModelFilePath(context: Context): String? {
        return getAssetFilePath(context, "onnxModel", context.filesDir.absolutePath)
    }

    /**
     * Both return values are ignored; the call exists only for the side effect of copying
     * "onnxModel" into internal storage and "task" into app-specific external storage.
     */
    fun copyCorrectResource(context: Context) {
        getAssetFilePath(context, "onnxModel", context.filesDir.absolutePath)
        getAssetFilePath(context, "task", context.getExternalFilesDir(null)?.absolutePath)
    }

    /**
     * Synchronized on the OpenCVHelper object, so concurrent calls to this method run one at a
     * time, while calibration and callRecognition are not serialised with it.
     */
    @Synchronized
    fun correctAndRecognition(
        context: Context,
        imgPath: String,
        formatW: Int,
        formatH: Int,
        points: Array<FloatArray>,
        correctImagePath: String,
        fullImagePath: String,
        type: Int,
        isNeedRecognizeMaterial: Boolean,
        intrinsicPath: String,
        materialsHeight: Double
    ): CorrectAndRecognitionResult? {
        val onnxModelDirPath: String = getOnnxModelFilePath(context) ?: return null
        val onnxModelFile = File(onnxModelDirPath, "circleDetectModelForMulti.mnn")
        if (!onnxModelFile.exists()) {
            Log.e(
                "OpenCVLib",
                "correctAndRecognition -> onnxModelPath's path ${onnxModelFile.absolutePath} is not exist"
            )
            return null
        }
        val onnxModelPath: String = onnxModelFile.absolutePath

        val openCVLib = NativeLib()

        // Used only for the log below; for example, [[1.0, 2.0], [3.0, 4.0]] becomes
        // "1.0=2.0,3.0=4.0", while the native call receives the array itself.
        val pointsData = points.joinToString(separator = ",") { innerArray ->
            innerArray.joinToString(separator = "=") { number -> number.toString() }
        }

        Log.e(
            "OpenCVLib",
            "correctAndRecognition params : imgPath -> $imgPath formatW -> $formatW formatH -> $formatH points -> $pointsData" +
                    " correctImagePath -> $correctImagePath fullImagePath -> $fullImagePath type -> $type" +
                    " isNeedRecognizeMaterial -> $isNeedRecognizeMaterial intrinsicPath -> $intrinsicPath materialsHeight -> $materialsHeight"
        )

        // The arguments are positional, so any reordering of ImageCorrectParameter's constructor
        // must be mirrored here.
        val result =
            openCVLib.correctAndRecognition(
                ImageCorrectParameter(
                    imgPath,
                    onnxModelPath,
                    points,
                    formatW,
                    formatH,
                    type,
                    false,
                    "",
                    intrinsicPath,
                    materialsHeight
                ), correctImagePath, fullImagePath
            )

        Log.d("OpenCVLib", "correct result: ${result}")

        return result
    }

    fun getAssetFilePath(context: Context, assetFolderName: String, toPath: String?): String? {
        val assetManager = context.assets
        // If the listing is non-null but empty, the folder is still created and its path returned.
        val fileList = assetManager.list(assetFolderName) ?: return null
        val outputFolder = File(toPath, assetFolderName)
        if (!outputFolder.exists()) {
            outputFolder.mkdirs()
        }

        for (filename in fileList) {
            val outFile = File(outputFolder, filename)

            // A file already present is never overwritten, even if the packaged asset's content
            // differs.
            if (outFile.exists()) {
                Log.d("FileUtils", "File already exists: $filename")
                continue
            }

            // A failure is logged per file and the loop continues, so one bad asset does not stop
            // the rest.
            try {
                assetManager.open("$assetFolderName/$filename").use { input ->
                    FileOutputStream(outFile).use { output ->
                        val buffer = ByteArray(4 * 1024)
                        var read: Int
                        // read returns -1 at end of stream; writing only read bytes handles the
                        // short last chunk, e.g. a 10,000-byte asset copies as 4096, 4096 and
                        // 1808.
                        while (input.read(buffer).also { read = it } != -1) {
                            output.write(buffer, 0, read)
                        }
                    }
                }
            } catch (e: IOException) {
                Log.e("FileUtils", "Failed to copy asset file: $filename", e)
            }
        }
        // Returned even when some copies failed, which is why each caller checks that the model
        // file exists before using it.
        return outputFolder.absolutePath
    }
}
