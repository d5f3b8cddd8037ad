package com.cyvizo.xcs.start

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.Looper
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebView
import android.widget.TextView
import com.cyvizo.xcs.R
import com.cyvizo.xcs.database.AppDatabase
import com.cyvizo.xcs.util.ExtResHelper
import com.cyvizo.xcs.util.LanguageUtil
import com.cyvizo.xlink.core.util.request
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.time.Duration
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class, StartConnectivity::class, SoftKeyboard::class])
class StartTest {
    private val messages = mutableListOf<String>()
    /** The user's answers, and the main page's values of the scripts that wait for one. */
    private val answers = ArrayDeque<String>()
    private val values = ArrayDeque<String>()

    init {
        StartDevice.install(RuntimeEnvironment.getApplication())
    }

    private val host = PageHost({ messages.add(it) }) { answers.removeFirst() }.also { it.pageValue = { values.removeFirst() } }

    private fun post(id: Int, service: String, method: String, params: String = "[]") = host.post(request(id, service, method, params))

    private fun answerTo(id: Int): JsonObject = messages.filter { it.startsWith("{") }
        .map { JsonParser.parseString(it).asJsonObject }
        .first { it["type"].asString == "response" && it["data"].asJsonObject["id"].asInt == id }["data"].asJsonObject

    @Test
    fun theAppComesUpAndAnswersThePage() {
        host.post("""{"id":1,"client":"web","service":"os","method":"getPlatform","params":[]}""")
        host.post("""{"id":2,"client":"web","service":"nothing","method":"x","params":{}}""")
        // a Java file error reaches the page too (Gson serializes it)
        host.post("""{"id":3,"client":"web","service":"xfile","method":"statFile","params":["/no/such/file"]}""")

        assertEquals("Android", answerTo(1)["data"].asString)
        assertEquals(0, answerTo(1)["code"].asInt)
        assertEquals(1, answerTo(2)["code"].asInt)
        assertTrue(answerTo(2)["error"].asString.contains("nothing"))
        assertEquals("java.nio.file.NoSuchFileException: /no/such/file", answerTo(3)["error"].asString)
    }

    @Test
    fun backGoesToTheDialogShownElseToTheScreen() {
        host.post("""{"id":1,"client":"web","service":"xnative","method":"openLogin","params":["apple"]}""")
        val screenBack = "js: window.openApi.onBackPressed()"
        host.act("back")
        assertEquals(0, answerTo(1)["code"].asInt)
        assertEquals("login cancel", answerTo(1)["error"].asString)
        assertFalse(messages.contains(screenBack))
        values.add("true")
        host.act("back")
        assertTrue(messages.contains(screenBack))
    }

    @Test
    fun theDeviceHasExternalStorageForThePickerBackFromTheSettings() {
        // storage denied, the settings screen cancelled
        answers.addAll(listOf("deny", "cancel"))
        host.post("""{"id":1,"client":"web","service":"xfile","method":"selectPhoto","params":[]}""")
        assertTrue(messages.any { it.startsWith("intent: ") && it.contains("MANAGE_APP_ALL_FILES_ACCESS_PERMISSION") })
        assertTrue(host.activity.supportFragmentManager.findFragmentByTag("ImagePicker")!!.isAdded)
        assertEquals(LanguageUtil.getLanguageString("app_v2_2.permission_denied"), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theFirstRunCopiesThePageAndSeedsTheMaterialTable() {
        val main = ExtResHelper.getAppMainPath(host.activity)
        assertTrue(File(main, "index.html").isFile)
        assertTrue(File(File(main).parentFile, "l10n/en.json").isFile)
        var materials = 0
        thread { materials = AppDatabase.getDatabase(host.activity).materialDao().getCount() }.join()
        assertEquals(2, materials)
    }

    @Test
    fun theDeviceHasWifiNetworksInRangeAndJoinsOnlyThose() {
        post(1, "xwifi", "getWifiList")
        post(2, "xwifi", "connectWifi", """["Workshop","secret123"]""")
        post(3, "xwifi", "connectWifi", """["Nowhere","secret123"]""")
        answers.add("grant")
        post(4, "permission", "requestLocationPermission", "{}")
        post(5, "xwifi", "getWifiName")

        val list = JsonParser.parseString(answerTo(1)["data"].asString).asJsonArray.map { it.asJsonObject }
        assertEquals(
            StartDevice.NETWORKS.map { (ssid, caps, level) -> Triple(ssid, caps.contains("WPA"), level) },
            list.map { Triple(it["ssid"].asString, it["hasPassword"].asBoolean, it["level"].asInt) }
        )
        assertEquals(listOf(-1, 0), listOf(2, 3).map { answerTo(it)["data"].asInt })
        assertEquals(StartDevice.CONNECTED, answerTo(5)["data"].asString)
    }

    @Test
    fun installTimePermissionsAreGrantedAndRuntimeOnesAsked() {
        post(1, "permission", "checkBluetoothPermission", "{}")
        answers.add("grant")
        post(2, "permission", "requestBluetoothPermission", "{}")
        post(3, "permission", "checkBluetoothPermission", "{}")

        assertEquals(listOf(0, 1), listOf(1, 3).map { answerTo(it)["data"].asInt })
        assertTrue(answerTo(2)["data"].asBoolean)
    }

    @Test
    fun aNetworkListenerHearsOfTheCurrentNetworkAtOnce() {
        post(1, "native", "startListeningNetworkState", "{}")

        assertEquals(0, answerTo(1)["code"].asInt)
        val event = messages.single { it.contains("\"eventName\":\"networkStateChange\"") }
        assertTrue(JsonParser.parseString(event).asJsonObject["data"].asJsonObject["data"].asBoolean)
    }

    @Test
    fun theMainPagesValuesAnswerTheScriptsThatWaitForThem() {
        values.add("\"{\\\"a\\\":1}\"")
        post(1, "custom-material", "getDeviceInfo", """["laser"]""")
        values.add("false")
        host.act("back")

        assertEquals("\"{\\\"a\\\":1}\"", answerTo(1)["data"].asString)
        assertTrue(messages.contains("js: window.openApi.getDeviceInfo(\"laser\");"))
        assertTrue(shadowOf(host.activity).isTaskMovedToBack)
    }

    @Test
    fun anInAppPageOpensAgainAfterOneWasClosed() {
        post(1, "xnative", "openWebInApp", """["https://127.0.0.1/help"]""")
        host.act("back")
        post(2, "xnative", "openWebInApp", """["https://127.0.0.1/help"]""")

        assertEquals(listOf("1", "1"), listOf(1, 2).map { answerTo(it)["data"].asString })
        assertTrue(messages.contains("js: window.openApi.didCloseWebviewInApp();"))
        assertEquals(View.VISIBLE, host.activity.findViewById<View>(R.id.fragmentFl).visibility)
    }

    /** The in-app page, opened by the main page; its WebView. */
    private fun openInApp(url: String = "https://127.0.0.1/help"): WebView {
        post(90, "xnative", "openWebInApp", """["$url"]""")
        return host.shownWebView().also { assertTrue(it != host.activity.webView) }
    }

    /** Lets [millis] pass on the main looper's clock, and what falls due run. */
    private fun letPass(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        host.settle()
    }

    @Test
    fun thePageCallsTheAppsOtherInterfaceMethods() {
        host.act("js LinkNative.getAppVersion")
        host.act("js LinkNative.getAppMainPath")
        host.act("js LinkNative.getDeviceBrand")
        host.act("js LinkNative.nosuch")

        val main = ExtResHelper.getAppMainPath(host.activity)
        assertEquals(listOf("2.2.1", main, Build.BRAND), messages.filter { it.startsWith("returned: ") }.map { it.removePrefix("returned: ") })
        assertTrue(File(main, "index.html").isFile)
        assertTrue(messages.contains("no such method: LinkNative.nosuch"))
    }

    @Test
    fun thePagesFilesAreServedByTheirPathUnderTheMainPage() {
        host.activity.webView.loadUrl("file://${ExtResHelper.getAppMainPath(host.activity)}/index.html")
        val png = File(host.activity.filesDir, "pic/a.png").apply { parentFile!!.mkdirs() }
        FileOutputStream(png).use { Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val md5 = MessageDigest.getInstance("MD5").digest(png.readBytes()).joinToString("") { "%02x".format(it) }

        host.act("fetch /localhost${png.path}?xcstest.png")
        host.act("fetch /localhost${png.parent}/gone.png?xcstest.png")
        host.act("fetch https://example.org/a.js")

        assertEquals(
            listOf("image/png ${png.length()} $md5", "image/png 0 d41d8cd98f00b204e9800998ecf8427e", "not intercepted"),
            messages.filter { it.startsWith("fetched: ") }.map { it.removePrefix("fetched: ") }
        )
    }

    @Test
    fun aCrashIsReportedOnceAndAnOldWebViewClosesTheApp() {
        host.act("crash")
        values.add("80")
        host.act("loaded")
        host.act("loaded")
        host.act("click button1")

        assertEquals(1, messages.count { it == "js: window.openApi.onWebTerminated()" })
        assertEquals("js: window.openApi.onDidActive(true,false)", messages.first { it.startsWith("js: window.openApi.onDidActive") })
        assertTrue(messages.contains("finished: MainActivity resultCode=0"))
    }

    @Test
    fun linksAndNewWindowsOfTheMainPage() {
        host.act("link mailto:a@example.org")
        host.act("link https://example.org/p")
        // another site's page opens in the in-app page, away from the main page's bridge
        assertTrue(messages.contains("in-app load: https://example.org/p"))
        host.act("back")
        host.act("window https://example.org/w")

        val intent = messages.single { it.startsWith("intent: ") }
        assertTrue(intent, intent.contains("mailto:a@example.org") && intent.contains(Intent.ACTION_VIEW))
        assertEquals("https://example.org/w", host.shownWebView().url)
    }

    @Test
    fun theAppLeavesTheScreenAndComesBack() {
        values.add("120")
        host.act("loaded")
        host.act("home")
        letPass(1000)
        host.act("return")
        host.act("recent")
        letPass(1000)
        host.act("return")
        values.add("false")
        host.act("back")
        letPass(1000)

        val away = listOf("onWindowFocusChanged(false)", "onPause(s,false)")
        val back = listOf("onDidActive(false,true)", "onWindowFocusChanged(true)")
        assertEquals(
            away + back + away + back + listOf("onBackPressed()", "onWindowFocusChanged(false)", "onPause(s,true)"),
            messages.filter { it.startsWith("js: window.openApi.on") }.drop(1)
                .map { it.removePrefix("js: window.openApi.").replace(Regex("\\(\\d+,"), "(s,") }
        )
    }

    @Test
    fun theInAppPagePostsThroughItsOwnBridgeAndRelaysToTheMainPage() {
        openInApp()
        host.act("""js LinkNative.postMessage {"id":1,"client":"web","service":"xnative","method":"pasteboardHaveContent","params":[]}""")
        values.add("3")
        host.act("""js LinkNative.postMessage {"id":2,"client":"web","service":"custom-material","method":"getDeviceInfo","params":["laser"]}""")
        host.act("""js loadMaterial.postMessage {"m":1}""")

        val inApp = messages.filter { it.startsWith("in-app {") }.map { JsonParser.parseString(it.removePrefix("in-app ")).asJsonObject["data"].asJsonObject }
        assertEquals(listOf(1, 2), inApp.map { it["id"].asInt })
        assertEquals(3, inApp[1]["data"].asInt)
        assertTrue(messages.contains("js: window.openApi.getDeviceInfo(\"laser\");"))
        assertTrue(messages.contains("js: window.openApi.loadMaterial({\"m\":1})"))
        assertTrue(messages.contains("js: window.openApi.didCloseWebviewInApp();"))
    }

    @Test
    fun theInAppPagesFileInputGetsWhatIsChosen() {
        openInApp()
        host.act("choose image/*")
        answers.add("ok content://media/external/images/media/7")
        host.act("item 2")
        host.act("choose .png,.jpg")
        host.act("back")

        assertEquals(listOf("chosen: content://media/external/images/media/7", "chosen: none"), messages.filter { it.startsWith("chosen: ") })
        assertTrue(messages.any { it.startsWith("intent: ") && it.contains(Intent.ACTION_OPEN_DOCUMENT) })
    }

    @Test
    fun theInAppPageDownloadsAndAsksForTheCamera() {
        openInApp()
        host.act("download https://example.org/f.zip")
        answers.add("deny")
        host.act("ask-camera")
        answers.add("grant")
        host.act("ask-camera")

        assertTrue(messages.any { it.startsWith("intent: https://example.org/f.zip") && it.contains(Intent.ACTION_VIEW) })
        assertEquals(2, messages.count { it.startsWith("permission: android.permission.CAMERA") })
        assertEquals(
            listOf("page permission: denied", "page permission: granted ${PermissionRequest.RESOURCE_VIDEO_CAPTURE}"),
            messages.filter { it.startsWith("page permission: ") }
        )
        assertEquals("Permission request denied", ShadowToast.getTextOfLatestToast())
        assertTrue(messages.any { it.contains("APPLICATION_DETAILS_SETTINGS") })
    }

    @Test
    fun fullScreenVideoTurnsTheScreen() {
        openInApp()
        host.act("fullscreen")
        host.act("fullscreen end")

        assertEquals(listOf("orientation: landscape", "orientation: portrait"), messages.filter { it.startsWith("orientation: ") })
    }

    @Test
    fun withoutANetworkTheInAppPageOffersToReload() {
        post(1, "native", "startListeningNetworkState", "{}")
        openInApp()
        val reload = host.activity.findViewById<View>(R.id.reload_container)
        host.act("network off")
        post(2, "xnative", "isNetConnection")
        host.act("error")
        assertEquals(View.VISIBLE, reload.visibility)
        host.act("click tvReload")
        assertEquals(View.GONE, reload.visibility)
        host.act("network on")
        host.act("error")

        assertEquals(View.GONE, reload.visibility)
        assertFalse(answerTo(2)["data"].asBoolean)
        val events = messages.filter { it.contains("\"eventName\":\"networkStateChange\"") }
        assertEquals(listOf(true, false, true), events.map { JsonParser.parseString(it).asJsonObject["data"].asJsonObject["data"].asBoolean })
    }

    @Test
    fun theScreenIsDrawnAtTheDevicesSize() {
        host.act("js LinkNative.mainWindowLoaded")
        openInApp()
        letPass(100)
        val file = File(host.activity.cacheDir, "screen.png")
        host.act("screen ${file.path}")

        val picture = BitmapFactory.decodeFile(file.path)
        val display = host.activity.resources.displayMetrics
        assertEquals(display.widthPixels to display.heightPixels, picture.width to picture.height)
        // the in-app page's header over its white page
        assertEquals(0xFF212121.toInt(), picture.getPixel(picture.width / 2, 2))
        assertEquals(Color.WHITE, picture.getPixel(picture.width / 2, picture.height - 2))
    }

    @Test
    fun theSoftKeyboardsHeightReachesThePage() {
        host.act("keyboard 600")
        host.act("keyboard 600")
        host.act("keyboard 0")

        val density = host.activity.resources.displayMetrics.density
        assertEquals(
            listOf("js: window.openApi.onKeyboardHeightChanged(${600 / density});", "js: window.openApi.onKeyboardHeightChanged(0);"),
            messages.filter { it.contains("onKeyboardHeightChanged") }
        )
    }

    @Test
    fun aHelpPagesTitleShowsInTheHeader() {
        openInApp("https://127.0.0.1/help?linkType=help")
        host.act("title Help centre")
        host.act("title Guide linkType=help")

        assertEquals("Help centre", host.activity.findViewById<TextView>(R.id.header2_title_tv).text.toString())
    }
}
