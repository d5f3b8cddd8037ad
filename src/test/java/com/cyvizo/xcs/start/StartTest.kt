package com.cyvizo.xcs.start

import android.view.View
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
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class, StartConnectivity::class])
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
}
