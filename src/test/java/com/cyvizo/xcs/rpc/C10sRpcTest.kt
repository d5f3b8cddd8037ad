package com.cyvizo.xcs.rpc

import com.cyvizo.xcs.cloud.CloudStandIn
import com.cyvizo.xcs.start.RecordingWebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.security.MessageDigest

/** custom_things' store package, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class C10sRpcTest {
    private val page = XFilePage()
    private val server = CloudStandIn.start(0)

    @After
    fun stop() = server.stop()

    private fun update(storeId: String, packageId: String) =
        page.call("updatePackageData", server.url("/package"), "tok", storeId, packageId, service = "custom_things")["data"].asJsonObject

    private fun offer(vararg fileUrls: String) = server.put(
        "/package",
        """{"code":0,"data":{"packageId":7,"fileUrls":[${fileUrls.joinToString { "\"$it\"" }}],"package":{"name":"kit"}}}""".toByteArray()
    )

    @Test
    fun thePackageAndItsFilesLandInTheStoresFolder() {
        server.put("/files/a.png", "png".toByteArray())
        server.put("/files/b.svg", "svg".toByteArray())
        server.put("/files/readme", "txt".toByteArray())
        offer(server.url("/files/a.png"), server.url("/files/b.svg"), server.url("/files/readme"))

        val answer = update("s1", "7")
        assertEquals(0, answer["code"].asInt)
        assertEquals(7, answer["packageId"].asInt)
        assertTrue(server.requests().contains("GET /package?storeId=s1&packageId=7 utoken=tok"))
        val folder = File(page.root, "customthings/s1")
        assertEquals("png", File(folder, md5(server.url("/files/a.png")) + ".png").readText())
        assertEquals("svg", File(folder, md5(server.url("/files/b.svg")) + ".svg").readText())
        assertEquals("txt", File(folder, md5(server.url("/files/readme")) + ".").readText())
        assertEquals("{\"name\":\"kit\"}", File(folder, "data.txt").readText())
    }

    @Test
    fun aMissingPackageOrFileAnswersMinus1() {
        assertEquals(-1, update("s2", "8")["code"].asInt)

        offer(server.url("/files/gone.png"))
        assertEquals(-1, update("s3", "7")["code"].asInt)
        assertFalse(File(page.root, "customthings/s3/data.txt").exists())
    }

    private fun md5(text: String) = MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
