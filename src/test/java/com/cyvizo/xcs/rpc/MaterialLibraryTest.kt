package com.cyvizo.xcs.rpc

import com.cyvizo.xcs.database.AppDatabase
import com.cyvizo.xcs.start.PageHost
import com.cyvizo.xcs.start.RecordingWebView
import com.cyvizo.xcs.util.MaterialFileUtil
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class MaterialLibraryTest {
    private val messages = mutableListOf<String>()
    private val host = PageHost({ messages.add(it) })
    private val dir = File(host.activity.getExternalFilesDir(null), "materials").apply { mkdirs() }
    private var lastId = 0

    private fun call(method: String, vararg params: Any): JsonObject {
        val id = ++lastId
        host.post(Gson().toJson(mapOf("id" to id, "client" to "web", "service" to "custom-material", "method" to method, "params" to params)))
        return messages.filter { it.startsWith("{") }.map { JsonParser.parseString(it).asJsonObject }
            .first { it["type"].asString == "response" && it["data"].asJsonObject["id"].asInt == id }["data"].asJsonObject
    }

    /** The materials in the JSON file at the answered URL. */
    private fun materialsAt(answer: JsonObject) =
        JsonParser.parseString(File(answer["data"].asString.removePrefix("/localhost/")).readText())

    private fun <T> database(query: (AppDatabase) -> T): T {
        var result: T? = null
        thread { result = query(AppDatabase.getDatabase(host.activity)) }.join()
        return result!!
    }

    private fun materialFile(name: String, vararg materials: String) =
        File(dir, name).apply { writeText(materials.joinToString(",", "[", "]")) }.path

    private fun material(id: String, code: String, updatedAt: Long) =
        """{"id":"$id","name":"m$id","updatedAt":$updatedAt,"machineParas":[{"deviceMode":{"code":"$code"}},{"deviceMode":{"code":"Q1"}}]}"""

    @Test
    fun keepsTheMaterialLibrary() {
        val seeded = materialsAt(call("getMaterialByProductId", "default")).asJsonArray
        assertEquals(setOf("1001", "1002"), seeded.map { it.asJsonObject["id"].asString }.toSet())

        assertEquals("success", call("addMaterial", "localhost/" + materialFile("add.json", material("3001", "P9", 5), material("1001", "X", 9)))["data"].asString)
        assertEquals(listOf("3001"), materialsAt(call("getMaterialByProductId", "P9")).asJsonArray.map { it.asJsonObject["id"].asString })
        assertEquals(3, database { it.materialDao().getCount() })

        call("updateMaterial", "localhost/" + materialFile("update.json", material("3001", "P9", 7)))
        val ids = call("getAllOfficeMaterialIdAndUpdateAt", "false")["data"].asJsonArray.map { it.asJsonObject }
        assertEquals(7L, ids.first { it["id"].asLong == 3001L }["updatedAt"].asLong)

        assertEquals("m3001", materialsAt(call("getMaterialByMaterialId", 3001)).asJsonObject["name"].asString)
        assertEquals(1000, call("getMaterialByMaterialId", 9999)["code"].asInt)

        call("deleteMaterial", 3001)
        assertEquals(0, materialsAt(call("getMaterialByProductId", "Q1")).asJsonArray.size())
        call("deleteAllMaterial", "false")
        assertEquals(0, database { it.materialDao().getCount() })
    }

    @Test
    fun theUseTimeAndTheSeedReadOnce() {
        val before = System.currentTimeMillis()
        call("updateUseTime", 1002)
        assertTrue(database { it.materialDao().selectById(1002).materialModifyDate!! } >= before)

        call("deleteMaterial", 1001)
        val seeded = CountDownLatch(1)
        MaterialFileUtil.saveMaterialToDb(host.activity, "material.json") { seeded.countDown() }
        seeded.await()
        assertEquals(1, database { it.materialDao().getCount() })
    }
}
