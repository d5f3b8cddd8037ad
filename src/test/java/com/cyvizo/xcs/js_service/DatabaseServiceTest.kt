package com.cyvizo.xcs.js_service

import com.cyvizo.xcs.start.PageHost
import com.cyvizo.xcs.start.RecordingWebView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class DatabaseServiceTest {
    private val messages = mutableListOf<String>()
    private val host = PageHost({ messages.add(it) })
    private var lastId = 0

    private fun call(method: String, params: Map<String, Any>?): JsonObject {
        val id = ++lastId
        host.post(Gson().toJson(mapOf("id" to id, "client" to "web", "service" to "xcsDatabase", "method" to method, "params" to params)))
        return messages.filter { it.startsWith("{") }.map { JsonParser.parseString(it).asJsonObject }
            .first { it["type"].asString == "response" && it["data"].asJsonObject["id"].asInt == id }["data"].asJsonObject
    }

    private fun rows(method: String) = call(method, null)["data"].asJsonArray.map { it.asJsonObject }

    private fun project(fileId: Int, name: String, updated: String) = mapOf(
        "fileId" to fileId, "fileName" to name, "updateDate" to updated,
        "createDate" to "2024-01-01T00:00:00Z", "sourceType" to 0, "extId" to "ext"
    )

    @Test
    fun keepsProjectRows() {
        call("insertProjectInfo", mapOf("info" to project(1, "first", "2024-01-02T00:00:00Z")))
        call("insertProjectInfo", mapOf("info" to project(2, "second", "2024-01-03T00:00:00Z")))
        assertEquals(listOf(2, 1), rows("getAllProjectInfo").map { it["fileId"].asInt })

        assertEquals("first", call("getProjectInfoById", mapOf("id" to "1"))["data"].asJsonObject["fileName"].asString)
        call("updateProject", mapOf("info" to project(1, "renamed", "2024-01-04T00:00:00Z")))
        assertEquals(listOf("renamed", "second"), rows("getAllProjectInfo").map { it["fileName"].asString })

        call("deleteProjectInfo", mapOf("info" to project(2, "second", "2024-01-03T00:00:00Z")))
        assertEquals(listOf(1), rows("getAllProjectInfo").map { it["fileId"].asInt })
    }

    @Test
    fun anUnknownRowOrAMissingParamIsAnswered() {
        val none = call("getProjectInfoById", mapOf("id" to "99"))
        assertEquals(0, none["code"].asInt)
        assertFalse(none.has("data"))
        val missing = call("insertProjectInfo", mapOf("other" to 1))
        assertEquals(1, missing["code"].asInt)
        assertTrue(missing["error"].asString.contains("info"))
        val unknown = call("noSuchMethod", null)
        assertEquals(1, unknown["code"].asInt)
        assertTrue(unknown["error"].asString.contains("noSuchMethod"))
    }

    @Test
    fun keepsTempRows() {
        call("insertTempInfo", mapOf("info" to mapOf("id" to 0, "fileId" to "f1", "fileName" to "a", "isExist" to 1)))
        call("insertTempInfo", mapOf("info" to mapOf("id" to 0, "fileId" to "f2", "fileName" to "b", "isExist" to 1)))
        val all = rows("getAllTempInfo")
        assertEquals(listOf("f2", "f1"), all.map { it["fileId"].asString })

        val first = all[1]["id"].asInt
        call("updateTempInfo", mapOf("info" to mapOf("id" to first, "fileId" to "f1", "fileName" to "a", "isExist" to 0)))
        assertEquals(listOf(1, 0), rows("getAllTempInfo").map { it["isExist"].asInt })

        call("deleteAllTempInfo", null)
        assertEquals(0, rows("getAllTempInfo").size)
    }

    @Test
    fun keepsSensorEventRows() {
        call("insertSensorEventInfo", mapOf("info" to mapOf("id" to "e1", "eventName" to "open", "jsonData" to "{}")))
        call("insertSensorEventInfo", mapOf("info" to mapOf("id" to "e2", "eventName" to "close", "jsonData" to "{}")))
        call("updateSensorEventInfo", mapOf("info" to mapOf("id" to "e1", "eventName" to "opened", "jsonData" to "{\"a\":1}")))
        assertEquals(listOf("opened", "close"), rows("getAllSensorEventInfo").map { it["eventName"].asString })

        call("deleteAllSensorEventInfo", null)
        assertEquals(0, rows("getAllSensorEventInfo").size)
    }
}
