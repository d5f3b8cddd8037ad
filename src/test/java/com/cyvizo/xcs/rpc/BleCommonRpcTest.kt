package com.cyvizo.xcs.rpc

import android.os.Looper
import com.cyvizo.xble.BluetoothStandIn
import com.cyvizo.xcs.start.PageHost
import com.cyvizo.xcs.start.RecordingWebView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class BleCommonRpcTest {
    private val messages = CopyOnWriteArrayList<String>()
    private val host = PageHost({ messages.add(it) })
    private val app = host.activity.application
    private var id = 0

    @After
    fun tearDown() {
        host.controller.pause().stop().destroy()
    }

    private fun json() = messages.filter { it.startsWith("{") }.map { JsonParser.parseString(it).asJsonObject }

    /**
     * Posts to the page bridge and lets the app work; answers that need device time come with
     * [pass], so this waits for no answer.
     */
    private fun post(method: String, params: String = "[]"): Int {
        val message = """{"id":${++id},"client":"web","service":"xconfigWifi","method":"$method","params":$params}"""
        val linkNative = shadowOf(host.activity.webView).getJavascriptInterface("LinkNative")
        linkNative.javaClass.getMethod("postMessage", String::class.java).invoke(linkNative, message)
        host.settle()
        return id
    }

    private fun answer(n: Int): JsonObject = json().first { it["type"].asString == "response" && it["data"].asJsonObject["id"].asInt == n }
        .get("data").asJsonObject

    private fun events(name: String) = JsonArray().apply {
        json().filter { it["type"].asString == "event" }.map { it["data"].asJsonObject }
            .filter { it["eventName"].asString == name }.forEach { add(it["data"]) }
    }

    /** Lets [millis] of device time pass: the app's timed steps run and the devices answer. */
    private fun pass(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        host.settle(quietMillis = 100)
    }

    @Test
    fun serialDeviceIsFoundConnectedAndEchoes() {
        BluetoothStandIn.switch(app, true)
        val serial = BluetoothStandIn.advertise(app, "C0:FF:EE:00:00:01", "XTOOL Serial", rssi = -60) { listOf(it) }
        BluetoothStandIn.advertise(app, "C0:FF:EE:00:00:02", "Headphones") { emptyList() }

        post("scanBlueToothDevice")
        assertEquals("""[{"name":"XTOOL Serial","uuid":"C0:FF:EE:00:00:01","rssi":-60.0}]""", events("didDiscoverDevice").toString())
        assertEquals(true, answer(post("stopScanBlueToothDevice"))["data"].asBoolean)

        val connect = post("connectBlueToothDevice", """["C0:FF:EE:00:00:01"]""")
        pass(1000)
        assertEquals(true, answer(connect)["data"].asBoolean)
        assertEquals("[true]", events("connectStatusChange").toString())

        // an array of bytes, or an object whose values are the bytes
        assertEquals(true, answer(post("sendBlueToothData", "[[1,2,255]]"))["data"].asBoolean)
        post("sendBlueToothData", """[{"a":3,"b":4}]""")
        pass(250)
        assertArrayEquals(byteArrayOf(1, 2, -1), serial.written[0])
        assertArrayEquals(byteArrayOf(3, 4), serial.written[1])
        assertEquals(listOf("[1,2,255]", "[3,4]"), events("didReceiveData").map { it.asJsonArray.map { b -> b.asInt }.joinToString(",", "[", "]") })

        assertEquals(true, answer(post("disconnectBlueToothDevice"))["data"].asBoolean)
        assertEquals("[true,false]", events("connectStatusChange").toString())
    }

    @Test
    fun connectingToADeviceTheScanDidNotListFails() {
        BluetoothStandIn.switch(app, true)
        BluetoothStandIn.advertise(app, "C0:FF:EE:00:00:03", "Headphones") { emptyList() }
        post("scanBlueToothDevice")
        val connect = post("connectBlueToothDevice", """["C0:FF:EE:00:00:03"]""")
        assertEquals(-1, answer(connect)["code"].asInt)
    }
}
