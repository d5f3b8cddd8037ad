package com.cyvizo.xcs.cloud

import com.cyvizo.xcs.rpc.FileHelperRpcExtendTest.Companion.pngBytes
import com.cyvizo.xcs.rpc.XFilePage
import com.cyvizo.xcs.start.RecordingWebView
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import java.util.Base64

/** xfile's transfers with the cloud and the machine, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class CloudTransfersTest {
    private val page = XFilePage()
    private val server = CloudStandIn.start(0)

    /** A server that takes the connection and never answers: a transfer stays under way. */
    private val silent = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val silentUrl = "http://127.0.0.1:${silent.localPort}/sts"

    @After
    fun stop() {
        server.stop()
        silent.close()
    }

    private fun saveProject(name: String, content: String, cover: ByteArray?): String {
        val tmp = page.file("work/$name.tmp", content)
        val shot = cover?.let { page.file("work/$name.shot", "data:image/png;base64," + Base64.getEncoder().encodeToString(it)).path } ?: ""
        return page.call("saveXCS", name, tmp.path, "-1", shot, "ext-9", "")["data"].asJsonObject["fileId"].asString
    }

    private val seen = mutableMapOf<String, Int>()

    /** The next event of [method] that is not a progress report. */
    private fun result(method: String, isProgress: (JsonElement) -> Boolean): JsonElement {
        val from = seen[method] ?: 0
        val events = page.waitFor { page.events(method).takeIf { all -> all.drop(from).any { !isProgress(it) } } }
        val index = (from until events.size).first { !isProgress(events[it]) }
        seen[method] = index + 1
        return events[index]
    }

    private fun code(method: String) = result(method) { it.isJsonPrimitive && it.asDouble in 0.0..0.99 }.asInt

    private fun codeOf(method: String) = result(method) { it.asJsonObject["code"].asInt == 0 }.asJsonObject

    @Test
    fun aProjectUploadedToTheCloudComesBackAsANewProject() {
        val cover = pngBytes(6, 6)
        val id = saveProject("Sign", "{\"sign\":1}", cover)
        assertTrue(page.answer(page.post("uploadXcs", server.url("/sts"), server.url("/api/files"), id, "tok", "u1"))["data"].asBoolean)
        assertEquals(1, code("uploadXcs"))
        assertTrue(server.requests().contains("GET /sts utoken=tok"))
        val added = JsonParser.parseString(String(server.stored("/api/files"))).asJsonObject
        assertEquals("Sign", added["fileName"].asString)
        assertEquals("ext-9", added["extId"].asString)
        val xcsUrl = added["fileUrl"].asString
        val shotUrl = added["shotImageUrl"].asString
        assertEquals("{\"sign\":1}", String(server.stored(URL(xcsUrl).path)))
        assertArrayEquals(cover, server.stored(URL(shotUrl).path))

        assertTrue(page.call("downloadXcs", shotUrl, xcsUrl, "Sign copy", "ext-9")["data"].asBoolean)
        assertEquals(1, code("downloadXcs"))
        val copy = page.call("getAllXcsFile")["data"].asJsonArray.map { it.asJsonObject }.single { it["name"].asString == "Sign copy" }
        assertEquals("{\"sign\":1}", File(page.root, "project/${copy["fileId"].asString}.xcs").readText())
        assertTrue(copy["shot"].asString.isNotEmpty())
    }

    @Test
    fun aProjectFileFromTheSystemIsUploadedWithItsCover() {
        val cover = pngBytes(3, 3)
        val xcs = page.file("Downloads/Star.xcs", "{\"cover\":\"data:image/png;base64,${Base64.getEncoder().encodeToString(cover)}\"}")
        page.post("uploadXcsFromSystem", server.url("/sts"), server.url("/api/files"), "/localhost/" + xcs.path, "tok", "u2")
        assertEquals(1, code("uploadXcsFromSystem"))
        val added = JsonParser.parseString(String(server.stored("/api/files"))).asJsonObject
        assertEquals("Star", added["fileName"].asString)
        assertEquals(xcs.readText(), String(server.stored(URL(added["fileUrl"].asString).path)))
        assertArrayEquals(cover, server.stored(URL(added["shotImageUrl"].asString).path))

        assertTrue(page.call("uploadXcsFromSystem", server.url("/sts"), "", page.file("a.txt", "x").path, "tok", "u2").has("error"))
    }

    @Test
    fun uploadsFailWithMinus1AndCancelledOnesWithMinus3() {
        val id = saveProject("Plain", "{}", null)
        page.post("uploadXcs", server.url("/sts"), server.url("/api/files"), id, "", "u1")
        assertEquals("no token, no credentials", -1, code("uploadXcs"))

        page.post("uploadXcs", silentUrl, server.url("/api/files"), id, "tok", "u1")
        assertTrue(page.call("cancelUploadXcs")["data"].asBoolean)
        assertEquals(-3, code("uploadXcs"))
        assertEquals(null, server.stored("/api/files"))
    }

    @Test
    fun aCloudProjectIsOpenedFromTheCache() {
        server.put("/files/shared.xcs", "{\"shared\":1}".toByteArray())
        page.call("openCloudXcs", server.url("/files/shared.xcs"))
        val isProgress = { e: JsonElement -> e.asString.matches(Regex("0(\\.\\d+)?")) }
        val path = result("openCloudXcs", isProgress).asString
        assertTrue(path.startsWith("localhost/" + File(page.root, "cache_project").path))
        assertEquals("{\"shared\":1}", File(path.removePrefix("localhost/")).readText())

        page.call("openCloudXcs", server.url("/files/missing.xcs"))
        assertEquals(-1, result("openCloudXcs", isProgress).asInt)
    }

    @Test
    fun downloadFileReportsProgressThenThePath() {
        server.put("/files/big.bin", ByteArray(10_000) { it.toByte() })
        val dest = File(page.root, "downloads/big.bin")
        page.call("downloadFile", server.url("/files/big.bin"), "localhost/" + dest.path, "task-1")
        val done = codeOf("downloadFile")
        assertEquals(1, done["code"].asInt)
        assertEquals("task-1", done["taskId"].asString)
        assertEquals(dest.path, done["path"].asString)
        assertArrayEquals(ByteArray(10_000) { it.toByte() }, dest.readBytes())
        assertTrue(page.events("downloadFile").first().asJsonObject["progressValue"].asDouble > 0)

        page.call("downloadFile", server.url("/files/none.bin"), File(page.root, "downloads/none.bin").path, "task-2")
        assertEquals(-1, codeOf("downloadFile")["code"].asInt)

        page.call("downloadFile", silentUrl, File(page.root, "downloads/never.bin").path, "task-3")
        page.call("cancelDownloadFile", "task-3")
        val cancelled = codeOf("downloadFile")
        assertEquals(-3, cancelled["code"].asInt)
        assertEquals("task-3", cancelled["taskId"].asString)
    }

    @Test
    fun gcodeReachesTheMachineBetweenItsHeadAndTail() {
        val gcode = File(page.root, "job.gcode")
        page.call("writeGCode", gcode.path, "G0 X1\n", false)
        page.call("writeGCode", gcode.path, "G1 Y2\n", true)
        assertEquals("G0 X1\nG1 Y2\n", gcode.readText())

        assertTrue(page.call("uploadGcode", server.url("/form"), "; head\n", "; tail\n", "job.gcode", true, "text/plain")["data"].asBoolean)
        val answer = result("uploadGcode") { it.asJsonPrimitive.isNumber }
        assertEquals("/form", JsonParser.parseString(answer.asString).asJsonObject["data"].asJsonObject["path"].asString)
        assertEquals("; head\nG0 X1\nG1 Y2\n; tail\n", String(server.stored("/form")))

        page.call("uploadGcode", server.url("/stream"), "H\n", "T\n", "job.gcode", false, "text/plain")
        result("uploadGcode") { it.asJsonPrimitive.isNumber }
        assertEquals("H\nG0 X1\nG1 Y2\nT\n", String(server.stored("/stream")))
        assertTrue(page.events("uploadGcode").any { it.asJsonPrimitive.isNumber && it.asDouble > 0.5 })

        page.call("uploadGcode", silentUrl, "", "", "job.gcode", false, "text/plain")
        page.call("cancelUploadGcode")
        assertEquals(-1, result("uploadGcode") { it.asJsonPrimitive.isNumber && it.asDouble != -1.0 }.asInt)
    }

    @Test
    fun aCorrectionPhotoIsUploadedAndItsUrlAnswered() {
        // a cancel with no upload running leaves the next upload alone
        assertTrue(page.call("cancelUploadPhoto")["data"].asBoolean)
        val photo = page.file("camera/shot.jpg", "jpeg bytes")
        page.call("uploadXcsPhoto", server.url("/sts"), "tok", photo.path)
        val done = codeOf("uploadXcsPhoto")
        assertEquals(1, done["code"].asInt)
        assertEquals("0.99", page.events("uploadXcsPhoto").first().asJsonObject["progress"].asString)
        assertEquals("jpeg bytes", String(server.stored(URL(done["url"].asString).path)))
        assertTrue(done["url"].asString.contains("/XcsApp/CameraLocation/"))
        assertFalse("the photo is removed once uploaded", photo.exists())

        page.call("uploadXcsPhoto", silentUrl, "tok", page.file("camera/two.jpg", "x").path)
        page.call("cancelUploadPhoto")
        assertEquals(-3, codeOf("uploadXcsPhoto")["code"].asInt)
    }
}
