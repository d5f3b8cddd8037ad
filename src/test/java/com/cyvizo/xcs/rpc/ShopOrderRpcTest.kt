package com.cyvizo.xcs.rpc

import com.cyvizo.xcs.start.PageHost
import com.cyvizo.xcs.start.RecordingWebView
import com.google.gson.Gson
import com.google.gson.JsonElement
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
class ShopOrderRpcTest {
    private val messages = mutableListOf<String>()
    private val host = PageHost({ messages.add(it) })
    private var lastId = 0

    /** The answer's data. */
    private fun call(method: String, vararg params: Any): JsonElement {
        val id = ++lastId
        host.post(Gson().toJson(mapOf("id" to id, "client" to "web", "service" to "order_database", "method" to method, "params" to params)))
        val answer = messages.filter { it.startsWith("{") }.map { JsonParser.parseString(it).asJsonObject }
            .first { it["type"].asString == "response" && it["data"].asJsonObject["id"].asInt == id }["data"].asJsonObject
        assertEquals(0, answer["code"].asInt)
        return answer["data"]
    }

    private fun orderIds(method: String, vararg params: Any) = call(method, *params).asJsonArray.map { it.asJsonObject["orderId"].asString }

    @Test
    fun keepsShopOrders() {
        assertTrue(call("insertOrder", "s1", "o1", "{\"n\":1}").asBoolean)
        assertTrue(call("insertOrder", "s1", "o2", "{\"n\":2}").asBoolean)
        assertTrue(call("updateOrderStatus", "s1", "o1", 2).asBoolean)

        val done = call("getOrdersByStatus", "s1", 2, 0, 10).asJsonArray.single().asJsonObject
        assertEquals("o1", done["orderId"].asString)
        assertEquals(1, done["orderData"].asJsonObject["n"].asInt)
        assertEquals(listOf("o2", "o1"), orderIds("getOrdersByPage", "s1", 0, 10))

        assertTrue(call("updateOrderId", "s1", "o2", "o2b").asBoolean)
        val info = call("getOrderInfo", "s1", "o2b").asJsonObject
        assertEquals(0, info["orderStatus"].asInt)
        assertFalse(info["isUploaded"].asBoolean)
    }

    @Test
    fun pagesFiltersAndMissingOrders() {
        for (order in listOf("o1", "o2", "o3")) call("insertOrder", "s1", order, "{}")
        call("insertOrder", "s2", "o4", "{}")
        // newest first; the page is a row offset
        assertEquals(listOf("o3", "o2"), orderIds("getOrdersByPage", "s1", 0, 2))
        assertEquals(listOf("o2", "o1"), orderIds("getOrdersByPage", "s1", 1, 2))
        assertEquals(listOf("o1"), orderIds("getOrdersByStatus", "s1", 0, 2, 2))

        assertTrue(call("updateOrderUploadStatus", "s1", "o2", true).asBoolean)
        assertEquals(listOf("o2"), orderIds("getOrdersByUploadStatus", "s1", true))
        assertEquals(listOf("o1", "o3"), orderIds("getOrdersByUploadStatus", "s1", false))
        assertTrue(call("updateOrderUploadStatus", "s1", "o2", false).asBoolean)
        assertEquals(0, orderIds("getOrdersByUploadStatus", "s1", true).size)

        assertFalse(call("updateOrderStatus", "s1", "none", 1).asBoolean)
        assertEquals(0, call("getOrderInfo", "s1", "none").asJsonObject.size()) // MBServiceXCS answers no data as {}
    }
}
