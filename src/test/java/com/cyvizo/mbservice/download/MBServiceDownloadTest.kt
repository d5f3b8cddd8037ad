package com.cyvizo.mbservice.download

import com.cyvizo.mbservice.Page
import com.cyvizo.xcs.start.RecordingWebView
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class MBServiceDownloadTest {
    private val data = ByteArray(200_000) { (it * 31 + it / 256).toByte() }
    private val ranges = Collections.synchronizedList(mutableListOf<String>())

    /** Closed: each range answer sends its first half, then waits until the test opens it. */
    private var gate = CountDownLatch(0)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/file.bin") { serve(it) }
        createContext("/missing") { it.sendResponseHeaders(404, -1); it.close() }
        executor = java.util.concurrent.Executors.newCachedThreadPool()
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}"
    private val page = Page()
    private val saved = File(page.host.activity.filesDir, "down/file.bin")

    private fun serve(exchange: HttpExchange) {
        exchange.responseHeaders.add("Accept-Ranges", "bytes")
        if (exchange.requestMethod == "HEAD") {
            exchange.responseHeaders.add("Content-Length", data.size.toString())
            exchange.sendResponseHeaders(200, -1)
            return exchange.close()
        }
        val range = exchange.requestHeaders.getFirst("Range")!!
        ranges.add(range)
        val (from, to) = range.removePrefix("bytes=").split("-").map { it.toInt() }
        val half = from + (to + 1 - from) / 2
        exchange.sendResponseHeaders(206, (to + 1 - from).toLong())
        exchange.responseBody.use { out ->
            out.write(data, from, half - from)
            out.flush()
            gate.await(20, TimeUnit.SECONDS)
            out.write(data, half, to + 1 - half)
        }
    }

    @After
    fun stop() = server.stop(0)

    private fun download(path: String = "/file.bin"): String =
        page.call("download", "downloadFile", mapOf("url" to url + path, "savePath" to saved.path))["data"].asString

    @Test
    fun downloadsWithProgressAndSuccess() {
        val taskId = download()
        page.waitFor("success") { page.events("download", "onSuccess").firstOrNull() }
        assertEquals(taskId, page.events("download", "onSuccess").single()["taskId"].asString)
        assertArrayEquals(data, saved.readBytes())
        val progress = page.events("download", "onProgress").map { it["progress"].asFloat }
        assertTrue(progress.size > 1)
        assertEquals(100f, progress.last())
    }

    @Test
    fun pauseAndResumeKeepTheBytesAlreadyLoaded() {
        gate = CountDownLatch(1)
        val taskId = download()
        page.waitFor("half the file") { page.events("download", "onProgress").lastOrNull()?.takeIf { it["progress"].asFloat == 50f } }
        page.call("download", "pauseDownload", mapOf("taskId" to taskId))
        gate.countDown()
        page.host.settle()
        assertTrue(page.events("download", "onSuccess").isEmpty())
        val firstRanges = ranges.toList()

        page.call("download", "resumeDownload", mapOf("taskId" to taskId))
        page.waitFor("success") { page.events("download", "onSuccess").firstOrNull() }
        assertArrayEquals(data, saved.readBytes())
        // Each range asks again only from where it stopped: after its first half
        val starts = firstRanges.map { it.removePrefix("bytes=").substringBefore('-').toInt() }
        val resumed = (ranges - firstRanges.toSet()).map { it.removePrefix("bytes=").substringBefore('-').toInt() }
        assertEquals(starts.map { it + data.size / 5 / 2 }.sorted(), resumed.sorted())
    }

    @Test
    fun abortStopsAndRemovesTheFile() {
        gate = CountDownLatch(1)
        val taskId = download()
        page.waitFor("half the file") { page.events("download", "onProgress").lastOrNull()?.takeIf { it["progress"].asFloat == 50f } }
        assertEquals(0, page.call("download", "abortDownload", mapOf("taskId" to taskId))["code"].asInt)
        gate.countDown()
        page.waitFor("the file removed") { if (saved.exists()) null else true }
        page.host.settle()
        assertTrue(page.events("download", "onSuccess").isEmpty())
    }

    @Test
    fun badRequestsAndServerErrors() {
        assertEquals(1, page.call("download", "downloadFile", mapOf("url" to url))["code"].asInt)
        val taskId = download("/missing")
        val error = page.waitFor("error") { page.events("download", "onError").firstOrNull() }
        assertEquals(taskId, error["taskId"].asString)
        assertTrue(error["msg"].asString.contains("404"))
    }
}
