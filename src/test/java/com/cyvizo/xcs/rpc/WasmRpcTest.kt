package com.cyvizo.xcs.rpc

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import com.cyvizo.wasm.NativeLib
import com.cyvizo.xcs.start.PageHost
import com.cyvizo.xcs.start.RecordingWebView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class WasmRpcTest {
    private val messages = mutableListOf<String>()
    private val host = PageHost({ messages.add(it) })
    private val dir = File(host.activity.getExternalFilesDir(null), "wasm").apply { mkdirs() }
    private var lastId = 0

    /** Posts the call as the page does and answers the response's data object. */
    private fun call(method: String, vararg params: Any): JsonObject {
        val id = ++lastId
        host.post(Gson().toJson(mapOf("id" to id, "client" to "web", "service" to "xwasm", "method" to method, "params" to params)))
        val end = System.currentTimeMillis() + 60_000
        while (true) {
            messages.filter { it.startsWith("{") }.map { JsonParser.parseString(it).asJsonObject }
                .firstOrNull { it["type"].asString == "response" && it["data"].asJsonObject["id"].asInt == id }
                ?.let { return it["data"].asJsonObject }
            check(System.currentTimeMillis() < end) { "no answer to $id" }
            host.settle(quietMillis = 100)
        }
    }

    private fun picture(name: String, width: Int, height: Int): File {
        val file = File(dir, name)
        val bitmap = Bitmap.createBitmap(IntArray(width * height) { Color.RED }, width, height, Bitmap.Config.ARGB_8888)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    private fun size(path: String) = BitmapFactory.decodeFile(path).let { it.width to it.height }

    @Test
    fun correctsDevicePhotosAndAnswersTheirWebPaths() {
        val photo = picture("photo.png", 40, 30)

        val m1 = call("correct_M1", "/localhost/${photo.path}", "[]", 0.0)
        assertEquals("localhost/${dir.path}/correct_P2_photo.png", m1["data"].asString)
        assertEquals(40 to 30, size("${dir.path}/correct_P2_photo.png"))

        val gs002 = call("correct_gs002", "localhost/${photo.path}", "localhost/${dir.path}/gs.jpg", "localhost/${dir.path}/calib.json")
        assertEquals("localhost/${dir.path}/gs.jpg", gs002["data"].asString)
        assertEquals(40 to 30, size("${dir.path}/gs.jpg"))

        val second = JsonParser.parseString(call("apply_second_calib", "localhost/${photo.path}", "[[1,2]]")["data"].asString).asJsonObject
        assertEquals("localhost/${dir.path}/correct_photo.png", second["newFilePath"].asString)
        assertEquals("[[1,2]]", second["points"].asString)
        assertTrue(File(dir, "correct_photo.png").length() > 0)
    }

    @Test
    fun aPhotoThatCannotBeReadGetsError1000() {
        assertEquals(1, call("correct_M1", "/localhost/${dir.path}/none.png", "[]", 0.0)["code"].asInt)
        assertEquals(1000, call("apply_second_calib", "localhost/${dir.path}/none.png", "[]")["code"].asInt)
        // the calibration files of correct_P2 and measurement must lie inside the app's folder
        val photo = picture("p2.png", 8, 8)
        assertEquals(1000, call("correct_P2", "/localhost/${photo.path}", "../../calib.json", 0.0, 0, 0, true)["code"].asInt)
        assertEquals(1000, call("measurement", "/localhost/${photo.path}", "../../g.json", "grey.json", false)["code"].asInt)
    }

    /** A 'wasm' library whose correction fails. */
    @Implements(NativeLib::class)
    class FailingNativeLib {
        @Implementation
        fun correctM1(bitmap: Bitmap?, jpoints: String?, thick: Float): Bitmap? = null
    }

    @Test
    @Config(shadows = [FailingNativeLib::class])
    fun aFailedCorrectionGetsError1000() {
        val photo = picture("photo.png", 4, 4)
        assertEquals(1000, call("correct_M1", "/localhost/${photo.path}", "[]", 0.0)["code"].asInt)
    }

    @Test
    fun measures() {
        val photo = picture("spot.png", 8, 8)
        val p2 = call("measurement", "/localhost/${photo.path}", "calib/global.json", "calib/grey.json", true)
        assertEquals(0, p2["code"].asInt)
        assertEquals("{}", p2["data"].asString)
        assertEquals("{}", call("measurement_gs002", "localhost/${photo.path}", "localhost/${dir.path}/ir.json", 1.5, 2.5)["data"].asString)
        assertEquals("u1", call("gs002CoincideMeasure", "u1")["data"].asJsonObject["urlName"].asString)
    }

    @Test
    fun generatesAndReadsGCode() {
        val job = File(dir, "job").apply { mkdirs() }
        File(job, "manifest.json").writeText("{}")
        val gen = call("genGCode", "localhost/${job.path}", "localhost/${dir.path}/out/job.gcode", "genGCodeSync", "manifest.json", 1)["data"].asJsonObject
        assertEquals(0, gen["code"].asInt)
        assertEquals("localhost/${dir.path}/out/job.gcode", gen["gcode"].asString)
        assertTrue(File(dir, "out/job.gcode").readText().contains("M2"))
        assertEquals(true, call("genGCodeCancel")["data"].asBoolean)

        val gcode = File(dir, "cut.gcode").apply { writeText("G0 X0 Y0\nG1 X30 Y40 F3000\nG1 X0 Y0\nG0 X10\nG1 Y10\n") }
        val points = call("genGcodeToPoints", "localhost/${gcode.path}")["data"].asJsonObject
        assertEquals("localhost/${dir.path}/gcodePoints/point", points["pointPathPre"].asString)
        assertEquals(2, points["fileCount"].asInt)
        assertTrue(File(dir, "gcodePoints/point1.json").isFile)

        val time = call("estimatedTime", "localhost/${gcode.path}", 0, 0, "")["data"].asJsonObject
        assertEquals(0, time["code"].asInt)
        assertTrue(time["time"].asFloat > 0)
        assertTrue(call("calcuProcTime_file", "/localhost/${gcode.path}")["data"].asDouble > 0)
        assertTrue(call("checkBreakPointCreate", "localhost/${gcode.path}", "localhost/${dir.path}/bp.gcode")["data"].asBoolean)
        assertFalse(call("checkBreakPointCreate", "localhost/${dir.path}/none.json", "localhost/${dir.path}/bp.gcode")["data"].asBoolean)
    }

    @Test
    fun convertsPixelData() {
        // 4 × 2 RGBA pixels: red, green, blue, white, then transparent black
        val rgba = byteArrayOf(-1, 0, 0, -1, 0, -1, 0, -1, 0, 0, -1, -1, -1, -1, -1, -1) + ByteArray(16)
        val data = File(dir, "pix").apply { writeBytes(rgba) }

        val resized = call("bitmap_resize", "/localhost/${data.path}", 4, 2, 2, 1)["data"].asString
        assertEquals(2 * 1 * 4L, File(resized).length())
        assertEquals("", call("bitmap_resize", "/localhost/${dir.path}/none", 4, 2, 2, 1)["data"].asString)

        val gray = call("bitmap_dataToGray", "/localhost/${data.path}", "/localhost/${dir.path}/mask")["data"].asString
        assertEquals("${data.path}_back", gray)
        val image = BitmapFactory.decodeFile(call("bitmap_grayDataToImg", gray, 4, 2, "${dir.path}/mask")["data"].asString)
        assertEquals(4 to 2, image.width to image.height)
        for (x in 0 until 4) {
            val pixel = image.getPixel(x, 0)
            assertEquals(Color.red(pixel), Color.green(pixel))
            assertEquals(Color.green(pixel), Color.blue(pixel))
        }
        assertTrue(Color.red(image.getPixel(1, 0)) > Color.red(image.getPixel(2, 0)))
        assertEquals(0, Color.alpha(image.getPixel(0, 1)))

        val cal = call("bitmap_calDataWithMode", "threshold", gray, 4, 2, 128)["data"].asString
        assertEquals("${gray}_cal", cal)
        assertEquals(listOf(0, -1, 0, -1, 0, 0, 0, 0), File(cal).readBytes().map { it.toInt() })

        assertEquals("localhost/${dir.path}/rgba.png", call("bitmap_BytesArrayToImg", "localhost/${dir.path}/rgba.png", "localhost/${data.path}", 4, 2)["data"].asString)
        assertEquals(4 to 2, size("${dir.path}/rgba.png"))
    }

    @Test
    fun slicesImagesAndDrawsSvg() {
        val wide = picture("wide.png", 10, 4)
        assertEquals("Success", call("sliceImage", 4, "localhost/${wide.path}", "localhost/${dir.path}/slices", "7")["data"].asString)
        assertEquals(listOf(4 to 4, 4 to 4, 2 to 4), (0..2).map { size("${dir.path}/slices/7_$it.png") })

        // the left half a red rectangle, the right half empty
        val svg = "<svg xmlns='http://www.w3.org/2000/svg' width='30' height='10'><rect width='15' height='10' fill='#ff0000'/></svg>"
        File(dir, "a.svg").writeText(svg)
        val png = call("svgToPngSync", "localhost/${dir.path}/a.svg", 1, 1, "localhost/${dir.path}/a.png")["data"].asJsonObject
        assertEquals(30, png["width"].asInt)
        assertEquals(30 to 10, size("${dir.path}/a.png"))
        val drawn = BitmapFactory.decodeFile("${dir.path}/a.png")
        assertEquals(listOf(Color.RED, Color.RED, Color.TRANSPARENT, Color.TRANSPARENT), listOf(0 to 0, 14 to 9, 15 to 0, 29 to 9).map { (x, y) -> drawn.getPixel(x, y) })

        File(dir, "svgs.json").writeText(Gson().toJson(mapOf("logo" to svg)))
        val pngs = call("svgJsonToPng", "localhost/${dir.path}/svgs.json", "localhost/${dir.path}/pngs")["data"].asJsonObject
        assertEquals("${dir.path}/pngs/logo.png", pngs["logo"].asString)
        assertTrue(drawn.sameAs(BitmapFactory.decodeFile("${dir.path}/pngs/logo.png")))
    }
}
