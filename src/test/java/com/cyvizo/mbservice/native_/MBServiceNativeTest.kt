package com.cyvizo.mbservice.native_

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.Uri
import androidx.core.view.WindowCompat
import com.cyvizo.xcs.start.PageHost
import com.cyvizo.xcs.start.RecordingWebView
import com.cyvizo.xlink.core.util.PageLog
import com.cyvizo.xlink.core.util.request
import com.cyvizo.xlink.core.util.setWifiConnected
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
class MBServiceNativeTest {
    private val page = PageLog()
    private val host = PageHost(page)

    private fun post(id: Int, method: String, params: String = "{}") = host.post(request(id, "native", method, params))

    @Test
    fun networkStateIsAnsweredAndItsChangesSentAsEvents() {
        setWifiConnected(host.activity, true)
        post(1, "isNetConnected")
        post(2, "startListeningNetworkState")
        val manager = host.activity.getSystemService(ConnectivityManager::class.java)
        val listener = shadowOf(manager).networkCallbacks.single { it.javaClass.name.startsWith(javaClass.packageName) }
        listener.onLost(manager.activeNetwork!!)
        listener.onAvailable(manager.activeNetwork!!)
        host.settle()

        assertTrue(page.answer(1)!!["data"].asBoolean)
        assertEquals(0, page.answer(2)!!["code"].asInt)
        assertEquals(listOf(false, true), page.events("networkStateChange").map { it.asBoolean })
    }

    @Test
    fun outsidePagesAreOpened() {
        post(1, "openBrowser", """{"url":"https://example.com/a"}""")
        post(2, "jumpGooglePlayPage")
        post(3, "openBrowser")

        assertEquals(
            listOf(
                "intent: https://example.com/a",
                "intent: market://details?id=com.cyvizo.xcs"
            ),
            page.intents().map { it.substringBefore("#Intent") }
        )
        assertEquals(0, page.answer(2)!!["code"].asInt)
        assertEquals(1, page.answer(3)!!["code"].asInt)
    }

    @Test
    fun thePlayPageOpensOnTheWebWithoutAStoreApp() {
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.cyvizo.xcs"))
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        shadowOf(host.activity.packageManager).addResolveInfoForIntent(web, browser)
        shadowOf(host.activity.application).checkActivities(true)
        post(1, "jumpGooglePlayPage")

        assertEquals(0, page.answer(1)!!["code"].asInt)
        assertEquals(listOf("intent: ${web.data}"), page.intents().map { it.substringBefore("#Intent") })
    }

    @Test
    fun theAppShellAnswers() {
        post(1, "getAppInfo")
        post(2, "getSystemFontPath")
        post(3, "setStatusBar", """{"color":${0xFF112233.toInt()},"isLightStatusBars":true}""")
        post(4, "updateLanguageType", """{"language":"zh-CN"}""")
        post(5, "reloadData")

        val info = page.answer(1)!!["data"].asJsonObject
        assertEquals("2.2.1", info["appVersionName"].asString)
        assertEquals(474, info["versionCode"].asInt)
        assertEquals("/system/fonts", page.answer(2)!!["data"].asString)
        val window = host.activity.window
        assertEquals(0xFF112233.toInt(), window.statusBarColor)
        assertTrue(WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars)
        assertEquals(Locale.CHINA, host.activity.resources.configuration.locales[0])
        assertEquals(listOf(0, 0, 0, 0, 0), (1..5).map { page.answer(it)!!["code"].asInt })
    }
}
