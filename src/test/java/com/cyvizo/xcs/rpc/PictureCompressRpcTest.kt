package com.cyvizo.xcs.rpc

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.ExifInterface
import com.cyvizo.xcs.start.PageHost
import com.cyvizo.xcs.start.RecordingWebView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class PictureCompressRpcTest {
    private val messages = mutableListOf<String>()
    private val host = PageHost({ messages.add(it) })
    private val dir = File(host.activity.getExternalFilesDir(null), "pictures").apply { mkdirs() }
    private var lastId = 0

    private fun optimize(path: String): JsonObject {
        val id = ++lastId
        host.post(Gson().toJson(mapOf("id" to id, "client" to "web", "service" to "ximage", "method" to "imageOptimize", "params" to listOf(path))))
        val end = System.currentTimeMillis() + 60_000
        while (true) {
            messages.filter { it.startsWith("{") }.map { JsonParser.parseString(it).asJsonObject }
                .firstOrNull { it["type"].asString == "response" && it["data"].asJsonObject["id"].asInt == id }
                ?.let { return it["data"].asJsonObject }
            check(System.currentTimeMillis() < end) { "no answer to $id" }
            host.settle(quietMillis = 100)
        }
    }

    private fun picture(name: String, width: Int, height: Int, format: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG): File {
        val file = File(dir, name)
        // the left half red, the right half blue
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        Canvas(bitmap).drawRect(0f, 0f, width / 2f, height.toFloat(), Paint().apply { color = Color.RED })
        file.outputStream().use { bitmap.compress(format, 90, it) }
        return file
    }

    /** The answered size, and the size of the file at the answered path. */
    private fun sizes(answer: JsonObject): Pair<Pair<Int, Int>, Pair<Int, Int>> {
        val data = answer["data"].asJsonObject
        val meta = data["meta"].asJsonObject
        val file = BitmapFactory.decodeFile(data["tmpPath"].asString.removePrefix("/localhost/"))
        return (meta["width"].asInt to meta["height"].asInt) to (file.width to file.height)
    }

    @Test
    fun aLargeImageIsScaledDown() {
        val big = picture("big.png", 3000, 2000)
        val answer = optimize("/localhost/${big.path}")
        assertEquals((1500 to 1000) to (1500 to 1000), sizes(answer))
        assertTrue(answer["data"].asJsonObject["tmpPath"].asString.endsWith(".png"))
    }

    @Test
    fun theLimitTheSideAndTheRotation() {
        val small = picture("small.png", 1500, 40)
        val same = optimize("/localhost/${small.path}")["data"].asJsonObject
        assertEquals("/localhost/${small.path}", same["tmpPath"].asString)
        assertEquals(1500, same["meta"].asJsonObject["width"].asInt)

        assertEquals((1000 to 1500) to (1000 to 1500), sizes(optimize(picture("tall.png", 1200, 1800).path)))

        val turned = picture("turned.jpg", 2400, 1000, Bitmap.CompressFormat.JPEG)
        ExifInterface(turned.path).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        val upright = optimize("/localhost/${turned.path}")
        assertEquals((625 to 1500) to (625 to 1500), sizes(upright))
        // turned upright: the red left half on top, the blue half below
        val drawn = BitmapFactory.decodeFile(upright["data"].asJsonObject["tmpPath"].asString.removePrefix("/localhost/"))
        val top = drawn.getPixel(312, 375)
        val bottom = drawn.getPixel(312, 1125)
        assertTrue(Color.red(top) > 200 && Color.blue(top) < 50)
        assertTrue(Color.blue(bottom) > 200 && Color.red(bottom) < 50)

        assertEquals(1, optimize("/localhost/${dir.path}/none.png")["code"].asInt)
    }
}
