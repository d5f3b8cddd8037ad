package com.cyvizo.xcs.rpc

import android.os.Looper
import android.view.View
import android.webkit.WebView
import com.cyvizo.xcs.R
import com.cyvizo.xcs.camera.CameraEntryActivity
import com.cyvizo.xcs.camera.CameraPage
import com.cyvizo.xcs.camera.PhotoEditFragment
import com.cyvizo.xcs.start.RecordingWebView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** custom-material: the material page's calls relayed to the main page and back. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class MaterialRpcRelayTest {
    private val page = CameraPage()
    private val main get() = shadowOf(page.activity.webView)

    /** Posts from the material page, through its own bridge. */
    private fun WebView.post(id: Int, method: String, params: String) {
        val bridge = shadowOf(this).getJavascriptInterface("LinkNative")
        bridge.javaClass.getMethod("postMessage", String::class.java).invoke(
            bridge, """{"id":$id,"client":"web","service":"custom-material","method":"$method","params":$params}"""
        )
        page.host.settle()
    }

    /** The last message the material page got, as the JSON handed to linkNativeCallBack. */
    private fun WebView.lastMessage(): JsonObject {
        val script = shadowOf(this).lastEvaluatedJavascript
        return JsonParser.parseString(script.substringAfterLast("linkNativeCallBack(").substringBeforeLast(")")).asJsonObject
    }

    @Test
    fun theMaterialPageCallsTheMainPage() {
        val open = page.post("custom-material", "openWebView", "file:///android_asset/main/index.html")
        assertEquals("1", page.answer(open)["data"].asString)
        val material = page.waitFor { page.activity.getFragmentWebView() }
        page.host.settle()

        // a value the main page returns
        material.post(101, "getDeviceInfo", """["laser"]""")
        assertEquals("""window.openApi.getDeviceInfo("laser");""", main.lastEvaluatedJavascript)
        main.lastEvaluatedJavascriptCallback.onReceiveValue("3")
        page.host.settle()
        assertEquals(3, material.lastMessage()["data"].asJsonObject.also { assertEquals(101, it["id"].asInt) }["data"].asInt)

        // answered once the main page calls back
        material.post(102, "generateGCode", """{"name":"star"}""")
        assertEquals("""window.openApi.generateGCode({"name":"star"});""", main.lastEvaluatedJavascript)
        page.postJson("custom-material", "generateGCodeCallback", """{"filePath":"/g/a.gcode"}""")
        assertEquals("/g/a.gcode", material.lastMessage()["data"].asJsonObject["data"].asString)

        material.post(103, "measureDistance", "[]")
        assertEquals("window.openApi.measureDistance();", main.lastEvaluatedJavascript)
        page.post("custom-material", "measureDistanceCallback", false)
        assertEquals("fail", material.lastMessage()["data"].asJsonObject.also { assertEquals(103, it["id"].asInt) }["error"].asString)

        // the main page's events reach the material page
        page.post("custom-material", "didReceiveEvent", mapOf("status" to "idle"))
        val event = material.lastMessage()
        assertEquals("event", event["type"].asString)
        assertEquals("idle", event["data"].asJsonObject["data"].asJsonArray[0].asJsonObject["status"].asString)
    }

    @Test
    fun theMaterialPageClosesAndTheMainPageIsToldItShowsAgain() {
        page.post("custom-material", "openWebView", "file:///android_asset/main/index.html")
        page.waitFor { page.activity.getFragmentWebView() }
        // the clock moves on, so the layout pass runs and a view touched off the main thread throws, as on a phone
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

        val close = page.post("custom-material", "closeWebView")
        assertFalse(page.messages.toString(), page.hasAnswer(close))
        assertNull(page.activity.supportFragmentManager.findFragmentById(R.id.fragmentFl))
        assertEquals(View.GONE, page.activity.findViewById<View>(R.id.fragmentFl).visibility)
        assertTrue(page.messages.toString(), "js: window.openApi.notifyRefreshUserInfo()" in page.messages)
        assertTrue(page.messages.toString(), page.messages.any { it.startsWith("js: window.openApi.onDidActive(") })
    }

    @Test
    fun theMaterialPagesOwnCropIsAnsweredWhenTheCameraScreenReturns() {
        page.post("custom-material", "openWebView", "file:///android_asset/main/index.html")
        val material = page.waitFor { page.activity.getFragmentWebView() }
        page.host.settle()
        val picture = CameraPage.photo(java.io.File(page.activity.filesDir, "material.jpg").path)

        material.post(104, "cropImage", """["localhost/${picture.path}"]""")
        val entry = page.launched<CameraEntryActivity>()
        page.waitFor { page.screen(entry) as? PhotoEditFragment }.requireView().findViewById<View>(R.id.cancel).performClick()
        page.returnResult(entry)

        assertEquals("", material.lastMessage()["data"].asJsonObject.also { assertEquals(104, it["id"].asInt) }["data"].asString)
    }
}
