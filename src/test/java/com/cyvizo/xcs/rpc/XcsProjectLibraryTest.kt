package com.cyvizo.xcs.rpc

import com.cyvizo.xcs.start.RecordingWebView
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** xfile's local project library, temp and multi-canvas projects and autosave. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class XcsProjectLibraryTest {
    private val page = XFilePage()

    private fun projects() = page.call("getAllXcsFile")["data"].asJsonArray.map { it.asJsonObject }

    private fun save(name: String, id: String = "-1", content: String = "{\"canvas\":1}"): JsonObject {
        val tmp = page.file("work/$name.tmp", content)
        val shot = page.file("work/$name.shot", "data:image/png;base64,AAAA")
        return page.call("saveXCS", name, "localhost/" + tmp.path, id, shot.path, "ext-1", "")["data"].asJsonObject
    }

    @Test
    fun savedProjectsAreListedRenamedCopiedAndDeleted() {
        val saved = save("Box")
        val id = saved["fileId"].asString
        assertEquals(listOf("Box"), projects().map { it["name"].asString })
        assertEquals("{\"canvas\":1}", File(page.root, "project/$id.xcs").readText())
        assertEquals("localhost/" + File(page.root, "project/image/$id.png").path, saved["shot"].asString)

        assertTrue(page.call("renameXCS", id, "Lid")["data"].asBoolean)
        assertEquals("Lid", page.call("getXcsFileInfo", id)["data"].asJsonObject["name"].asString)
        // saving an opened project again replaces its file and keeps one row
        assertEquals(id, save("Lid", id, "{\"canvas\":2}")["fileId"].asString)
        assertEquals("{\"canvas\":2}", File(page.root, "project/$id.xcs").readText())

        assertTrue(page.call("copyXCS", id)["data"].asBoolean)
        val copy = projects().single { it["fileId"].asString != id }
        assertEquals("Lid", copy["name"].asString)
        val copyId = copy["fileId"].asString
        assertEquals("{\"canvas\":2}", File(page.root, "project/$copyId.xcs").readText())
        assertTrue(File(page.root, "project/image/$copyId.png").exists())

        assertTrue(page.call("deleteXCS", id)["data"].asBoolean)
        assertEquals(listOf(copyId), projects().map { it["fileId"].asString })
        assertFalse(File(page.root, "project/$id.xcs").exists())
        assertFalse(File(page.root, "project/image/$id.png").exists())
        assertEquals(1, page.answers().count { it["method"].asString == "getXcsFileInfo" })
    }

    @Test
    fun importedAndSharedProjects() {
        val outside = page.file("downloads/Gift.xcs", "{\"gift\":true}")
        val imported = page.call("importXCS", "", outside.path, "ext-2")["data"].asJsonObject
        val id = imported["fileId"].asLong
        assertEquals("Gift", imported["fileName"].asString)
        assertFalse(outside.exists())
        assertEquals("{\"gift\":true}", File(page.root, "project/$id.xcs").readText())

        assertTrue(page.call("shareXCS", id)["data"].asBoolean)
        val intent = page.messages.single { it.startsWith("intent:") }
        assertTrue(intent, intent.contains("action=android.intent.action.SEND;"))
        assertTrue(intent, intent.contains("S.android.intent.extra.TITLE=Gift.xcs;"))
        assertEquals("{\"gift\":true}", File(page.root, "sharetmp/Gift.xcs").readText())
    }

    @Test
    fun tempProjectsAreSavedUpdatedAndDeleted() {
        val tmp = page.file("work/t.tmp", "temp-1")
        val shot = page.file("work/t.shot", "shot")
        val saved = page.call("saveTempXCS", "Draft", tmp.path, "-1", shot.path, "ext", "inst", "-1", "20W")["data"].asJsonObject
        val tempId = saved["tempFileId"].asString
        assertEquals("temp-1", File(page.root, "temp_project/$tempId.xcs").readText())
        assertTrue(File(page.root, "temp_project/image/$tempId.png").exists())

        assertEquals(1, page.call("updateTempXcsInfo", tempId, "77", "Draft 2", "ext", "inst", "30W")["data"].asInt)
        val listed = page.call("getAllTempXcsFile")["data"].asJsonArray.single().asJsonObject
        assertEquals("Draft 2", listed["name"].asString)
        assertEquals("77", listed["fileId"].asString)

        // saving under the same multi-canvas id replaces the temp project
        val again = page.call("saveTempXCS", "Draft 3", page.file("work/t2.tmp", "temp-2").path, "77", "", "ext", "inst", tempId)
        assertEquals(tempId, again["data"].asJsonObject["tempFileId"].asString)
        assertEquals("Draft 3", page.call("getAllTempXcsFile")["data"].asJsonArray.single().asJsonObject["name"].asString)
        assertEquals("temp-2", File(page.root, "temp_project/$tempId.xcs").readText())

        assertTrue(page.call("deleteTempXCS", tempId)["data"].asBoolean)
        assertEquals(0, page.call("getAllTempXcsFile")["data"].asJsonArray.size())
        assertFalse(File(page.root, "temp_project/$tempId.xcs").exists())
    }

    @Test
    fun autosaveOverwritesItsTemp() {
        assertFalse(page.call("isTmpExists")["data"].asBoolean)
        page.call("autoSave2Tmp", page.file("work/a1", "first").path, "5", "One")
        page.call("autoSave2Tmp", page.file("work/a2", "second").path, "6", "Two")
        val info = page.call("getTmpProjectInfo")["data"].asJsonObject
        assertEquals("6", info["fileId"].asString)
        assertEquals("Two", info["fileName"].asString)
        val path = page.call("getTmpProjectPath")["data"].asString
        assertEquals(path, info["filePath"].asString)
        assertEquals("second", File(path.removePrefix("localhost/")).readText())

        assertTrue(page.call("deleteTmp")["data"].asBoolean)
        assertFalse(page.call("isTmpExists")["data"].asBoolean)
        assertFalse(File(path.removePrefix("localhost/")).exists())
    }

    @Test
    fun multiCanvasShotsAreKeptPerCanvas() {
        val shot = page.file("work/c.jpg", "jpeg")
        val saved = page.call("saveMultiCanvasShotImg", "9", "c1", shot.path)["data"].asString
        assertEquals(saved, page.call("getMultiCanvasShotImgPath", "9", "c1")["data"].asString)
        assertEquals("jpeg", File(saved.removePrefix("localhost/")).readText())
        page.call("deleteMultiCanvasShotImg", "9", "c1")
        assertFalse(File(saved.removePrefix("localhost/")).exists())
    }
}
