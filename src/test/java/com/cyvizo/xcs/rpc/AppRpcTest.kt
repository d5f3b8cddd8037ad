package com.cyvizo.xcs.rpc

import android.webkit.WebView
import androidx.core.view.WindowCompat
import com.cyvizo.xcs.start.PageHost
import com.cyvizo.xcs.start.RecordingWebView
import com.cyvizo.xcs.util.ExtResHelper
import com.cyvizo.xcs.util.FindDeviceMultiThreadUtil
import com.cyvizo.xlink.core.util.FileUtil
import com.cyvizo.xlink.core.util.PageLog
import com.cyvizo.xlink.core.util.request
import com.cyvizo.xlink.core.util.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class AppRpcTest {
    private val page = PageLog()
    private val host = PageHost(page)
    private val locale = Locale.getDefault()

    private fun post(id: Int, method: String, params: String = "[]") = host.post(request(id, "xapp", method, params))

    private fun data(id: Int) = page.answer(id)!!["data"]

    @After
    fun restore() {
        Locale.setDefault(locale)
        System.clearProperty(FindDeviceMultiThreadUtil.BASE_IP_PROPERTY)
    }

    @Test
    fun theWebShellIsControlled() {
        val webView: WebView = host.activity.webView
        webView.loadUrl("about:blank")
        shadowOf(webView).setCanGoBack(true)
        // the page has loaded: status bar changes apply from then on
        val linkNative = shadowOf(webView).getJavascriptInterface("LinkNative")
        linkNative.javaClass.getMethod("mainWindowLoaded").invoke(linkNative)
        post(1, "url2InterceptorUrl", """["a/b.png"]""")
        post(2, "pagePathChange", """["/detail"]""")
        post(3, "reloadData")
        post(4, "setStatusBar", """["#112233",true]""")
        post(5, "startLocalService")
        post(6, "pagePathChange")
        host.activity.onBackPressed()
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("null")

        assertEquals("/localhost/a/b.png", data(1).asString)
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertEquals("file://${ExtResHelper.getAppMainPath(host.activity)}/index.html", shadowOf(webView).lastLoadedUrl)
        val window = host.activity.window
        assertEquals(0xFF112233.toInt(), window.statusBarColor)
        assertTrue(WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars)
        assertEquals("success", data(5).asString)
        assertEquals(listOf(true, true, true), listOf(2, 3, 4).map { data(it).asBoolean })
        assertEquals(1, page.answer(6)!!["code"].asInt)
    }

    @Test
    fun appAndSystemInfoIsAnswered() {
        listOf("getOsVersion", "getOsPlatform", "getFetchFileHost", "getAppFilePath", "appContentId",
            "getAppVersion", "getAppBuildVersion", "isVpnOpen").forEachIndexed { i, method -> post(i + 1, method) }

        assertEquals(35, data(1).asInt)
        assertEquals("Android", data(2).asString)
        assertEquals("/localhost/", data(3).asString)
        assertEquals("localhost/" + FileUtil.getAppRootPth(host.activity), data(4).asString)
        assertEquals("xcs-mobile-android", data(5).asString)
        assertEquals("2.2.1", data(6).asString)
        assertEquals(474, data(7).asInt)
        assertTrue(data(8).asJsonPrimitive.isBoolean)
    }

    @Test
    fun theSweepCallsBackReachableAddressesOfTheSubnetOnceThenEnds() {
        System.setProperty(FindDeviceMultiThreadUtil.BASE_IP_PROPERTY, "127.0.0.1")
        post(1, "findDevice")
        host.waitFor { page.answer(1) != null }
        post(2, "stopFindDevice")

        val found = page.events("findDevice").map { it.asString }
        // a loaded machine may let a few of the 260 ms pings time out, so no count is asserted
        assertTrue(found.isNotEmpty())
        assertTrue((1..255).map { "127.0.0.$it" }.containsAll(found))
        assertEquals(found.size, found.toSet().size)
        assertEquals("1", data(1).asString)
        assertTrue(page.lines.indexOfFirst { it.contains("\"id\":1,") } > page.lines.indexOfLast { it.contains("findDevice\",\"data\"") })
        assertEquals("1", data(2).asString)
    }

    @Test
    fun theUpdateOpensThePlayPageOrInChinaTheGivenPage() {
        post(1, "updateAppVersion", """["https://example.com/app.apk"]""")
        Locale.setDefault(Locale.CHINA)
        post(2, "updateAppVersion", """["https://example.com/app.apk"]""")
        post(3, "updateAppVersion")

        assertEquals(
            listOf(
                "https://play.google.com/store/apps/details?id=com.cyvizo.xcs",
                "https://example.com/app.apk",
                "https://play.google.com/store/apps/details?id=com.cyvizo.xcs"
            ),
            page.intents().map { it.removePrefix("intent: ").substringBefore("#Intent").substringBefore(" requestCode") }
        )
        assertEquals(listOf(true, true, true), (1..3).map { data(it).asBoolean })
    }

    @Test
    fun exitClosesTheApp() {
        post(1, "exit")

        assertTrue(host.activity.isFinishing)
        assertEquals(null, page.answer(1))
    }
}
