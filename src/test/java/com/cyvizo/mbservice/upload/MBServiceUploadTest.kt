package com.cyvizo.mbservice.upload

import com.cyvizo.mbservice.Page
import com.cyvizo.xcs.start.RecordingWebView
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class MBServiceUploadTest {
    private val received = mutableListOf<Pair<String, String>>()
    private val gate = CountDownLatch(1)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().toString(Charsets.ISO_8859_1)
            synchronized(received) { received.add(exchange.requestURI.toString() to body) }
            if (exchange.requestURI.path == "/slow") gate.await(20, TimeUnit.SECONDS)
            exchange.sendResponseHeaders(if (exchange.requestURI.path == "/refused") 500 else 200, -1)
            exchange.close()
        }
        executor = java.util.concurrent.Executors.newCachedThreadPool()
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}"
    private val page = Page()
    private val content = String(CharArray(30_000) { 'a' + it % 26 })
    private val file = File(page.host.activity.filesDir, "up.txt").apply { writeText(content) }

    @After
    fun stop() {
        gate.countDown()
        server.stop(0)
    }

    private fun upload(path: String, paramsType: Int, filePath: String = file.path, name: String = "x") = page.call(
        "upload", "uploadFile", mapOf(
            "filePath" to filePath, "url" to url + path, "params" to mapOf("name" to name),
            "paramsType" to paramsType, "contentType" to "text/plain"
        )
    )

    @Test
    fun uploadsTheFileWithProgressAndSuccess() {
        val id = upload("/up", 0)["data"].asString
        page.waitFor("success") { page.events("upload", "onSuccess").firstOrNull() }
        assertEquals(id, page.events("upload", "onSuccess").single()["taskId"].asString)
        val (uri, body) = received.single()
        assertEquals("/up", uri.removeSuffix("?"))
        assertTrue(body.contains("filename=\"up.txt\"") && body.contains(content))
        assertTrue(body.contains("name=\"name\"\r\nContent-Length: 1\r\n\r\nx") || body.contains("name=\"name\"\r\n\r\nx"))
        val progress = page.events("upload", "onProgress").map { it["progress"].asLong }
        assertTrue(progress.toString(), progress.size > 1 && progress.first() < 100)
        assertEquals(100L, progress.last())
    }

    @Test
    fun queryParamsCancelAndErrors() {
        upload("/q", 1)
        page.waitFor("success") { page.events("upload", "onSuccess").firstOrNull() }
        assertEquals("/q?name=x&", received.single().first)

        val id = upload("/slow", 0)["data"].asString
        page.waitFor("the upload at the server") { synchronized(received) { received.size.takeIf { it == 2 } } }
        assertEquals(0, page.call("upload", "cancelUpload", mapOf("id" to id))["code"].asInt)
        val error = page.waitFor("error") { page.events("upload", "onError").firstOrNull() }
        assertEquals(id, error["taskId"].asString)

        assertEquals(1, upload("/up", 0, filePath = "${file.path}.none")["code"].asInt)
        assertEquals(1, page.call("upload", "uploadFile", mapOf("filePath" to file.path))["code"].asInt)
    }

    @Test
    fun aRefusedUploadIsAnErrorAndQueryValuesAreEncoded() {
        val id = upload("/refused", 0)["data"].asString
        val error = page.waitFor("error") { page.events("upload", "onError").firstOrNull() }
        assertEquals(id, error["taskId"].asString)
        assertTrue(page.events("upload", "onSuccess").isEmpty())

        upload("/q", 1, name = "a b&c=d")
        page.waitFor("success") { page.events("upload", "onSuccess").firstOrNull() }
        assertEquals("/q?name=a+b%26c%3Dd&", received.last().first)
    }
}
