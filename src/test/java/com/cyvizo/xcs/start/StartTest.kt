package com.cyvizo.xcs.start

import com.cyvizo.xcs.database.AppDatabase
import com.cyvizo.xcs.util.ExtResHelper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class StartTest {
    private val messages = mutableListOf<String>()
    private val host = PageHost({ messages.add(it) })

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
        host.act("back")
        assertTrue(messages.contains(screenBack))
    }

    @Test
    fun theDeviceHasExternalStorageForThePickerBackFromTheSettings() {
        // the default answers: storage denied, the settings screen cancelled
        host.post("""{"id":1,"client":"web","service":"xfile","method":"selectPhoto","params":[]}""")
        assertTrue(messages.any { it.startsWith("intent: ") && it.contains("MANAGE_APP_ALL_FILES_ACCESS_PERMISSION") })
        assertTrue(host.activity.supportFragmentManager.findFragmentByTag("ImagePicker")!!.isAdded)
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
}
