// Stand-in for the 'xcs_cpp_module' native library, which this project does not hold. Robolectric,
// the app's host here, puts this shadow in XcsCppModule's place (see src/test/resources/robolectric.properties).
// SVG to PNG is done for real with AndroidSVG; the vision model (correction, measuring) and the
// G-code and ink-jet generators are not here: their calls give the picture back uncorrected,
// measure nothing and write plain outputs of the shape their callers read.
package com.cyvizo.xcs_cpp_module

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import com.caverock.androidsvg.SVG
import com.cyvizo.wasm.StandInGCode
import com.cyvizo.wasm.StandInImages
import com.cyvizo.wasm.StandInImages.u
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import kotlin.math.ceil

@Implements(XcsCppModule::class)
class ShadowXcsCppModule {
    companion object {
        /** XcsCppModule's static initializer loads the library; there is none to load. */
        @JvmStatic
        @Implementation
        fun __staticInitializer__() {
        }
    }

    /** The device's auto focus runs on the device; nothing to do here. */
    @Implementation
    fun gs002AutoFocusSync(urlName: String): Result = Result(0, null)

    /** No path processing: the paths come back as given ("svgResult"). */
    @Implementation
    fun PreprocessPathSync(svgFile: String, linkEP: Float): Result = Result(0, mapOf("svgResult" to svgFile))

    @Implementation
    fun GS002CorrectImageSync(srcImagePath: String, dstImagePath: String, calibJsonPath: String): Result =
        uncorrected(srcImagePath, dstImagePath)

    @Implementation
    fun P2GlobalCorrectImageSync(srcImagePath: String, dstImagePath: String, calibJsonPath: String, thick: Float): Result =
        uncorrected(srcImagePath, dstImagePath)

    @Implementation
    fun P2LocalCorrectImageSync(srcImagePath: String, dstImagePath: String, calibJsonPath: String, thick: Float): Result =
        uncorrected(srcImagePath, dstImagePath)

    @Implementation
    fun GS002MeasureOneSpotSync(srcImagePath: String, globalIRData: String, firstValue: Float, secondValue: Float): Result =
        measured(srcImagePath)

    @Implementation
    fun P2GlobalMeasureOneSpotSync(srcImagePath: String, measureGlobalJsonPath: String, calibJsonPath: String): Result =
        measured(srcImagePath)

    @Implementation
    fun P2LocalMeasureOneSpotSync(srcImagePath: String, measureLocalJsonPath: String, calibJsonPath: String): Result =
        measured(srcImagePath)

    /** Seconds ("time") the G-code's moves take at their feed rates; code 1 when it can't be read. */
    @Implementation
    fun GCodeTimeEstimateSync(gcodePathOC: String, settingType: Int, settingValue: Int, settingFile: String?, motionVersion: Int): Result {
        val file = File(gcodePathOC).takeIf { it.isFile } ?: return Result(1, null)
        return Result(0, mapOf("time" to StandInGCode.seconds(file)))
    }

    @Implementation
    fun genGCodeSync(inputDir: String, outputFile: String, manifestName: String): Result =
        gcode(inputDir, outputFile, manifestName)

    @Implementation
    fun inkJetGCodeSync(inputDir: String, outputDir: String, manifestName: String): Result =
        gcode(inputDir, outputDir, manifestName)

    @Implementation
    fun M1LiteGenGCodeSync(toolType: Int, inputDir: String, outputFile: String, manifestName: String, preview_path: String): Result =
        gcode(inputDir, outputFile, manifestName)

    /**
     * No ink-jet generator: each picture in [inputDir] becomes `<name>.mbd` in [outputDir], its gray
     * pixels a byte each; "mbd" lists the files written. Code 1 when [inputDir] is not a folder.
     */
    @Implementation
    fun inkJetMbdSync(inputDir: String, outputDir: String, manifestName: String): Result {
        val pictures = File(inputDir).listFiles()?.sortedBy { it.name } ?: return Result(1, null)
        val written = pictures.mapNotNull { picture ->
            val image = StandInImages.decode(picture.path) ?: return@mapNotNull null
            val rgba = StandInImages.toRgba(image)
            val mbd = File(outputDir, picture.nameWithoutExtension + ".mbd")
            mbd.parentFile?.mkdirs()
            mbd.writeBytes(ByteArray(rgba.size / 4) {
                StandInImages.gray(rgba[it * 4].u, rgba[it * 4 + 1].u, rgba[it * 4 + 2].u).toByte()
            })
            mbd.path
        }
        return Result(0, mapOf("mbd" to written))
    }

    /** No break-point generator: code 0 when the given job file exists, else 1. */
    @Implementation
    fun checkBreakPointCreate(inputDir: String, jsonFileName: String): Result =
        Result(if (File(inputDir).exists()) 0 else 1, null)

    /**
     * The SVG file drawn at its size times [resolution] into a PNG at [pngFilename]; its "width" and
     * "height"; code 1 when the SVG can't be read.
     */
    @Implementation
    fun svgToPngSync(svgFilename: String, resolution: Float, pngFilename: String): Result {
        val svg = try {
            File(svgFilename).inputStream().use { SVG.getFromInputStream(it) }
        } catch (e: Exception) {
            return Result(1, null)
        }
        val size = render(svg, resolution, File(pngFilename)) ?: return Result(1, null)
        return Result(0, mapOf("width" to size.first, "height" to size.second))
    }

    /**
     * The SVGs of the JSON file (an object of name to SVG text, or an array of SVG texts named by
     * their index) drawn into `<name>.png` in [pngDir]; each name with its PNG's path. Code 1 when
     * the file is not such JSON or none could be drawn.
     */
    @Implementation
    fun svgsJsonToPngSync(jsonPath: String, resolution: Float, pngDir: String): Result {
        val svgs = try {
            val text = File(jsonPath).readText().trim()
            if (text.startsWith("[")) {
                JSONArray(text).let { array -> (0 until array.length()).associate { "$it" to array.getString(it) } }
            } else {
                JSONObject(text).let { obj -> obj.keys().asSequence().associateWith { obj.getString(it) } }
            }
        } catch (e: Exception) {
            return Result(1, null)
        }
        val written = svgs.mapNotNull { (name, text) ->
            val png = File(pngDir, "$name.png")
            val svg = try { SVG.getFromString(text) } catch (e: Exception) { null }
            if (svg != null && render(svg, resolution, png) != null) name to png.path else null
        }.toMap()
        return if (written.isEmpty()) Result(1, null) else Result(0, written)
    }

    private fun render(svg: SVG, resolution: Float, png: File): Pair<Int, Int>? {
        var width = svg.documentWidth
        var height = svg.documentHeight
        if (width <= 0 || height <= 0) {
            val box = svg.documentViewBox ?: return null
            width = box.width()
            height = box.height()
        }
        val w = ceil(width * resolution).toInt()
        val h = ceil(height * resolution).toInt()
        if (w <= 0 || h <= 0) return null
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        svg.renderToCanvas(Canvas(bitmap), RectF(0f, 0f, w.toFloat(), h.toFloat()))
        return if (StandInImages.write(bitmap, png)) w to h else null
    }

    /** No correction model: the picture written uncorrected to [dst]; code 1 when it can't be read. */
    private fun uncorrected(src: String, dst: String): Result =
        if (StandInImages.copy(src, dst)) Result(0, null) else Result(1, null)

    /** No measuring model: an empty measurement ("measureResultJson"); code 1 without a picture. */
    private fun measured(src: String): Result {
        return if (StandInImages.size(src) != null) Result(0, mapOf("measureResultJson" to "{}")) else Result(1, null)
    }

    /**
     * No G-code generator: a program with no moves (units, absolute mode, end), naming the
     * manifest, written to [outputFile]; code 1, nothing written, when `<inputDir>/<manifestName>`
     * does not exist.
     */
    private fun gcode(inputDir: String, outputFile: String, manifestName: String): Result {
        if (!File(inputDir, manifestName).isFile) return Result(1, null)
        val out = File(outputFile)
        out.parentFile?.mkdirs()
        out.writeText("; $manifestName\nG21\nG90\nM2\n")
        return Result(0, null)
    }
}
