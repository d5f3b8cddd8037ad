package com.cyvizo.mbservice.localservice

import com.cyvizo.mbservice.Page
import com.cyvizo.xcs.start.RecordingWebView
import com.cyvizo.xcs.web.LiveServiceTest.Companion.isListening
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class MBServiceLocalServiceTest {
    private val page = run {
        System.setProperty("robolectric.bindRealServices", "true")
        Page()
    }
    private val http = OkHttpClient()

    @After
    fun stop() {
        page.host.controller.pause().stop().destroy()
        page.waitFor("the servers stopped") { if (isListening(12332)) null else true }
        System.clearProperty("robolectric.bindRealServices")
    }

    private fun send(method: String, url: String, body: ByteArray? = null) =
        http.newCall(Request.Builder().url(url).method(method, body?.toRequestBody()).build()).execute()

    @Test
    fun initServiceServesItsOwnRoutesUntilStopped() {
        val port = page.call("localService", "initService")["data"].asInt
        assertTrue(port >= 12321)
        assertTrue(page.call("localService", "isServiceUseful")["data"].asBoolean)
        val base = "http://127.0.0.1:$port"

        val file = File(page.host.activity.filesDir, "local.bin").apply { writeBytes(byteArrayOf(1)) }
        val data = ByteArray(2000) { it.toByte() }
        assertEquals("{\"result\":true}", send("POST", "$base/saveFile?filePath=${file.path}&isAppend=true", data).body!!.string())
        assertArrayEquals(byteArrayOf(1) + data, send("POST", "$base/readFile?filePath=${file.path}", ByteArray(0)).body!!.bytes())
        // The routes of MainActivity's server are not this server's
        assertEquals(404, send("GET", "$base/test").code)

        assertEquals(0, page.call("localService", "stopService")["code"].asInt)
        assertEquals(false, page.call("localService", "isServiceUseful")["data"].asBoolean)
        page.waitFor("the server stopped") { if (isListening(port)) null else true }
    }
}
