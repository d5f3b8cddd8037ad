package com.cyvizo.xcs.web

import com.cyvizo.mbservice.Page
import com.cyvizo.xcs.start.RecordingWebView
import com.cyvizo.xcs.util.ExtResHelper
import com.google.gson.JsonParser
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.net.Socket

/**
 * MainActivity's own file server (xcs/web/LiveService on 127.0.0.1:12332, xcs/controller routes
 * and the main folder as a website). Android creates a bound service; here Robolectric does when
 * asked to (robolectric.bindRealServices).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class LiveServiceTest {
    private val page = run {
        System.setProperty("robolectric.bindRealServices", "true")
        Page()
    }
    private val base = "http://127.0.0.1:12332"
    private val http = OkHttpClient()

    private fun send(method: String, path: String, body: ByteArray? = null): Response =
        http.newCall(Request.Builder().url(base + path).method(method, body?.toRequestBody()).build()).execute()

    @After
    fun stop() {
        page.host.controller.pause().stop().destroy()
        page.waitFor("the server stopped") { if (isListening(12332)) null else true }
        System.clearProperty("robolectric.bindRealServices")
    }

    @Test
    fun pageReadsAndWritesFilesOverHttp() {
        page.waitFor("the server") { if (isListening(12332)) true else null }
        assertEquals("success", send("GET", "/test").body!!.string())

        val file = File(page.host.activity.filesDir, "saved/a.bin")
        val data = ByteArray(3000) { (it % 251).toByte() }
        val saved = send("POST", "/savefile?type=fullpath&path=${file.path}", data)
        assertTrue(JsonParser.parseString(saved.body!!.string()).asJsonObject["result"].asBoolean)
        assertArrayEquals(data, file.readBytes())
        send("POST", "/savefile?type=fullpath&isAppend=true&path=${file.path}", byteArrayOf(7))
        assertArrayEquals(data + 7, send("GET", "/readFile?filePath=${file.path}").body!!.bytes())
        val uri = "content://com.cyvizo.xcs.fileProvider/files/saved/a.bin"
        assertArrayEquals(data + 7, send("POST", "/readFile?filePath=$uri", ByteArray(0)).body!!.bytes())

        // G-code comes in chunks to one stream, under the app root
        send("POST", "/savefile?type=writeGcode&path=gcode/a.gcode", "G0 X1\n".toByteArray())
        send("POST", "/savefile?type=writeGcode&path=gcode/a.gcode", "G1 Y2\n".toByteArray())
        assertEquals("G0 X1\nG1 Y2\n", File(page.host.activity.getExternalFilesDir(null), "gcode/a.gcode").readText())

        val index = File(ExtResHelper.getAppMainPath(page.host.activity), "index.html").readText()
        assertEquals(index, send("GET", "/").body!!.string())
    }

    @Test
    fun errorsAndCrossOrigin() {
        page.waitFor("the server") { if (isListening(12332)) true else null }
        assertEquals(500, send("GET", "/readFile?filePath=/none/x.bin").code)
        assertEquals(400, send("POST", "/savefile?path=/none/x.bin", byteArrayOf(1)).code)
        assertEquals(400, send("GET", "/readFile").code)
        val options = send("OPTIONS", "/savefile?type=fullpath&path=/none/x.bin")
        assertEquals("*", options.header("Access-Control-Allow-Origin"))
        assertEquals(false, File("/none/x.bin").exists())
    }

    companion object {
        fun isListening(port: Int) = try {
            Socket("127.0.0.1", port).close(); true
        } catch (e: java.io.IOException) {
            false
        }
    }
}
