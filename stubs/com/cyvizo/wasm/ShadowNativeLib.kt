// Stand-in for the 'wasm' native library (libwasm.so), which this project does not hold. Robolectric,
// the app's host here, puts this shadow in NativeLib's place (see src/test/resources/robolectric.properties).
// Resizing, slicing, gray conversion and pixel data to image are done for real with Android's
// Bitmap API; the vision model (calibration, recognition, correction by detected points) is not
// here: its calls give the picture back uncorrected and recognize nothing.
package com.cyvizo.wasm

import android.graphics.Bitmap
import android.graphics.Color
import com.cyvizo.wasm.StandInImages.u
import com.cyvizo.wasm.models.CorrectAndRecognitionResult
import com.cyvizo.wasm.models.ImageCorrectParameter
import com.cyvizo.wasm.models.MaterialRecognitionResult
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import kotlin.math.min

@Implements(NativeLib::class)
class ShadowNativeLib {
    companion object {
        /** NativeLib's static initializer loads the library; there is none to load. */
        @JvmStatic
        @Implementation
        fun __staticInitializer__() {
        }
    }

    /** No correction model: a copy of [bitmap]; null without a bitmap. */
    @Implementation
    fun correctP1(bitmap: Bitmap?, jpoints: String?, thick: Float, cx: Float, cy: Float): Bitmap? = uncorrected(bitmap)

    /** No correction model: a copy of [bitmap]; null without a bitmap. */
    @Implementation
    fun correctM1(bitmap: Bitmap?, jpoints: String?, thick: Float): Bitmap? = uncorrected(bitmap)

    /** No correction model: a copy of [bitmap] with the given points. */
    @Implementation
    fun applySecondCalib(bitmap: Bitmap?, width: Int, height: Int, point: String?): SecondCalibData =
        SecondCalibData().also {
            it.bitmap = uncorrected(bitmap)
            it.point = point
        }

    /** No correction model: a copy of [bitmap]; null without a bitmap. */
    @Implementation
    fun correctLocation(bitmap: Bitmap?, w: Int, h: Int, sceneW: Int, sceneH: Int, minWidth: Float, minHeight: Float): Bitmap? =
        uncorrected(bitmap)

    /**
     * No detection model: the picture's four corners, as JSON `[[x,y],…]`, as the points found;
     * "-1" (failure) when [imgPath] is not a picture.
     */
    @Implementation
    fun calibration(imgPath: String, onnxModelPath: String, exeDir: String): String {
        val (w, h) = StandInImages.size(imgPath) ?: return "-1"
        return "[[0,0],[$w,0],[$w,$h],[0,$h]]"
    }

    /** No recognition model: nothing recognized (result -1). */
    @Implementation
    fun callRecognition(imgPath: String, onnxModelPath: String): MaterialRecognitionResult =
        MaterialRecognitionResult(0, 0, "", -1)

    /**
     * No correction model: the picture, uncorrected, written to both paths (result 0), nothing
     * recognized; result -1 when the picture can't be read.
     */
    @Implementation
    fun correctAndRecognition(parameter: ImageCorrectParameter, correctImagePath: String, fullImagePath: String): CorrectAndRecognitionResult {
        val done = StandInImages.copy(parameter.imgPath, correctImagePath) && StandInImages.copy(parameter.imgPath, fullImagePath)
        return CorrectAndRecognitionResult(if (done) 0 else -1, correctImagePath, null)
    }

    /**
     * Cuts the picture at [imagePath] into strips [sliceNumber] pixels wide, left to right, written to
     * [outPutDir] as `<fileName>_<n>.png`, n from 0.
     */
    @Implementation
    fun sliceImage(sliceNumber: Int, imagePath: String, outPutDir: String, fileName: String) {
        val image = StandInImages.decode(imagePath) ?: return
        if (sliceNumber <= 0) return
        var x = 0
        var n = 0
        while (x < image.width) {
            val width = min(sliceNumber, image.width - x)
            StandInImages.write(Bitmap.createBitmap(image, x, 0, width, image.height), File(outPutDir, "${fileName}_$n.png"))
            x += width
            n++
        }
    }

    /**
     * The picture at [imgPath] scaled to [destWidth] × [destHeight], written to [destPath] (format by
     * its extension). [bitmapDegree] is not applied: the caller turns the result upright.
     */
    @Implementation
    fun resize(imgPath: String, destPath: String, destWidth: Int, destHeight: Int, bitmapDegree: Int) {
        val image = StandInImages.decode(imgPath) ?: return
        StandInImages.write(Bitmap.createScaledBitmap(image, destWidth, destHeight, true), File(destPath))
    }

    /**
     * RGBA pixel data of src_width × src_height scaled to dst_width × dst_height, written as RGBA data
     * to [destFilePath]; 0, or -1 when [data] is too short.
     */
    @Implementation
    fun bitmapResize(data: ByteArray, src_width: Float, src_height: Float, dst_width: Float, dst_height: Float, destFilePath: String): Int {
        val width = src_width.toInt()
        val height = src_height.toInt()
        if (width <= 0 || height <= 0 || data.size < width * height * 4) return -1
        val scaled = Bitmap.createScaledBitmap(StandInImages.fromRgba(data, width, height), dst_width.toInt(), dst_height.toInt(), true)
        File(destFilePath).writeBytes(StandInImages.toRgba(scaled))
        return 0
    }

    /**
     * Gray data of width × height made black (0) below [threshold] and white (255) from it on,
     * whatever the [mode], written to [destPath]; 0, or -1 when [grayArray] is too short.
     */
    @Implementation
    fun calDataWithMode(mode: String, grayArray: ByteArray, width: Int, height: Int, threshold: Int, destPath: String): Int {
        if (width <= 0 || height <= 0 || grayArray.size < width * height) return -1
        File(destPath).writeBytes(ByteArray(width * height) { if (grayArray[it].u < threshold) 0 else -1 })
        return 0
    }

    /** Seconds the G-code file at [path] takes at its feed rates; -1 when it can't be read. */
    @Implementation
    fun calcuProcTimeFile(path: String): Double =
        File(path).takeIf { it.isFile }?.let { StandInGCode.seconds(it) } ?: -1.0

    /**
     * Gray data of destWeight × destHeight at [inputPath] written as a PNG to [outputPath], its
     * opacity from the alpha data at [alphaPath] (opaque when there is none).
     */
    @Implementation
    fun bitmapGrayDataToImg(inputPath: String, destWeight: Int, destHeight: Int, outputPath: String, alphaPath: String?) {
        val size = destWeight * destHeight
        val gray = File(inputPath).takeIf { it.isFile }?.readBytes() ?: return
        if (size <= 0 || gray.size < size) return
        val alpha = alphaPath?.let { File(it) }?.takeIf { it.isFile }?.readBytes()?.takeIf { it.size >= size }
        val colors = IntArray(size) {
            val g = gray[it].u
            Color.argb(alpha?.get(it)?.u ?: 255, g, g, g)
        }
        StandInImages.write(Bitmap.createBitmap(colors, destWeight, destHeight, Bitmap.Config.ARGB_8888), File(outputPath))
    }

    /**
     * RGBA data (the first [length] bytes of [data]) to gray data, one byte a pixel, written to
     * [destPath], and its alpha, one byte a pixel, to [alphaPath] when given; false without pixels.
     */
    @Implementation
    fun bitmapToGray(data: ByteArray, length: Int, destPath: String, alphaPath: String?): Boolean {
        val pixels = min(length, data.size) / 4
        if (pixels == 0) return false
        File(destPath).writeBytes(ByteArray(pixels) {
            StandInImages.gray(data[it * 4].u, data[it * 4 + 1].u, data[it * 4 + 2].u).toByte()
        })
        if (!alphaPath.isNullOrEmpty()) File(alphaPath).writeBytes(ByteArray(pixels) { data[it * 4 + 3] })
        return true
    }

    /**
     * The points of the G-code file's paths: each run of G1 moves, from the point it starts at, as
     * JSON `[[x,y],…]` in `<pointsDir><n>.json`, n from 0; answers the number of files.
     */
    @Implementation
    fun genGcodeToPoints(gCodeFile: String, pointsDir: String): Int {
        val file = File(gCodeFile).takeIf { it.isFile } ?: return 0
        val paths = mutableListOf<MutableList<Pair<Double, Double>>>()
        var at = 0.0 to 0.0
        var inPath = false
        for (move in StandInGCode.moves(file)) {
            if (move.travel) {
                inPath = false
            } else {
                if (!inPath) paths.add(mutableListOf(at))
                paths.last().add(move.x to move.y)
                inPath = true
            }
            at = move.x to move.y
        }
        File(pointsDir).parentFile?.mkdirs()
        paths.forEachIndexed { n, points ->
            File("$pointsDir$n.json").writeText(points.joinToString(",", "[", "]") { "[${it.first},${it.second}]" })
        }
        return paths.size
    }

    private fun uncorrected(bitmap: Bitmap?): Bitmap? = bitmap?.copy(Bitmap.Config.ARGB_8888, true)
}
