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
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.CRC32

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class BleRpcTest {
    private val messages = CopyOnWriteArrayList<String>()
    private val host = PageHost({ messages.add(it) }) { "grant" }
    private val app = host.activity.application
    private var id = 0
    private val f0 = 0xF0.toByte()
    private val f7 = 0xF7.toByte()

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
        val message = """{"id":${++id},"client":"web","service":"xbluetooth","method":"$method","params":$params}"""
        val linkNative = shadowOf(host.activity.webView).getJavascriptInterface("LinkNative")
        linkNative.javaClass.getMethod("postMessage", String::class.java).invoke(linkNative, message)
        host.settle()
        return id
    }

    private fun answer(n: Int): JsonObject? = json().firstOrNull { it["type"].asString == "response" && it["data"].asJsonObject["id"].asInt == n }
        ?.get("data")?.asJsonObject

    private fun events(name: String) = JsonArray().apply {
        json().filter { it["type"].asString == "event" }.map { it["data"].asJsonObject }
            .filter { it["eventName"].asString == name }.forEach { add(it["data"]) }
    }

    /** Lets [millis] of device time pass: the app's timed steps run and the devices answer. */
    private fun pass(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        host.settle(quietMillis = 100)
    }

    private fun accessory(type: Int) = BluetoothStandIn.advertise(
        app, "C0:FF:EE:00:00:%02X".format(type), "XCS-MK", scanRecord = BluetoothStandIn.mkRecord(type),
        reply = BluetoothStandIn.MkAccessory(type)::reply
    )

    @Test
    fun accessoryConnectsAnswersCommandsAndTakesFirmware() {
        BluetoothStandIn.switch(app, true)
        val accessory = accessory(0x45)
        post("listenConnectStatus")
        val connect = post("startConnect", """["0x45","0x73","0x60"]""")
        pass(3000)
        assertEquals(true, answer(connect)!!["data"].asBoolean)
        assertEquals("[true]", events("listenConnectStatus").toString())

        // a command gets the accessory's reply, the generic 0x15 reply skipped
        val cmd = post("sendCmdData", "[[240,69,32,1,247]]")
        pass(500)
        assertEquals(listOf(240, 69, 32, 1, 247), answer(cmd)!!["data"].asJsonArray.map { it.asInt })

        // 130 bytes go as a header and parts of 64, 64 and 2 bytes, with progress after each
        val firmware = ByteArray(130) { (it * 7).toByte() }
        accessory.written.clear()
        val upload = post("uploadFirmware", firmware.joinToString(",", "[[", "]]") { (it.toInt() and 0xFF).toString() })
        pass(7000)
        assertEquals(true, answer(upload)!!["data"].asBoolean)
        assertEquals(listOf(33, 66, 100), events("uploadFirmware").map { it.asFloat.toInt() })
        val frames = accessory.written
        assertArrayEquals(byteArrayOf(f0, -1, 0x10, 0, f7), frames[0])
        val crc = CRC32().apply { update(firmware) }.value
        // the values go "8 to 7": their bits in 7-bit groups, lowest first
        fun groups(value: Long, count: Int) = ByteArray(count) { (value shr (7 * it) and 0x7F).toByte() }
        assertArrayEquals(byteArrayOf(f0, 0x45, 0x61, 0x07, 0, 0) + groups(130, 5) + groups(crc, 5) + f7, frames[1])
        val tail = firmware.copyOfRange(128, 130).flatMap { groups(it.toLong() and 0xFF, 2).toList() }.toByteArray()
        assertArrayEquals(byteArrayOf(f0, 0x45, 0x61, 0x07, 3, 0, 4, 0) + tail + f7, frames[4])
        assertEquals(137, frames[2].size)
        assertArrayEquals(byteArrayOf(f0, 0x45, 0x61, 0x08, f7), frames[5])
        assertArrayEquals(byteArrayOf(f0, 0x45, 0x11, f7), frames[6])

        assertEquals(true, answer(post("disconnect"))!!["data"].asBoolean)
        val reconnect = post("reconnect", """["0x45","0x73","0x60"]""")
        pass(5000)
        assertEquals(true, answer(reconnect)!!["data"].asBoolean)
    }

    @Test
    fun aRefusedPartFailsTheUpgradeAndANoMatchingAccessoryConnectEndsFalse() {
        BluetoothStandIn.switch(app, true)
        val accessory = BluetoothStandIn.MkAccessory(0x45)
        // the accessory refuses the second part
        BluetoothStandIn.advertise(app, "C0:FF:EE:00:00:45", "XCS-MK", scanRecord = BluetoothStandIn.mkRecord(0x45)) { frame ->
            accessory.reply(frame).map { if (frame.size > 5 && frame[4] == 2.toByte()) it.also { r -> r[6] = 0 } else it }
        }
        val connect = post("startConnect", """["0x45","0x73","0x60"]""")
        pass(3000)
        assertEquals(true, answer(connect)!!["data"].asBoolean)
        val upload = post("uploadFirmware", "[[${(1..130).joinToString(",")}]]")
        pass(3000)
        assertEquals(false, answer(upload)!!["data"].asBoolean)
        assertEquals(1, events("uploadFirmware").size())

        // an accessory advertising another type is not taken; leaving answers the connect false
        val other = post("startConnect", """["0x46","0x73","0x60"]""")
        pass(1000)
        assertEquals(null, answer(other))
        assertEquals(true, answer(post("cancelScan", "[true]"))!!["data"].asBoolean)
        assertEquals(false, answer(other)!!["data"].asBoolean)
    }

    @Test
    fun bluetoothPermissionAndSwitch() {
        BluetoothStandIn.switch(app, true)
        assertEquals(-1, answer(post("isGrantedBluetoothPermission"))!!["data"].asInt)
        assertEquals(true, answer(post("grantBluetoothPermission"))!!["data"].asBoolean)
        assertTrue(messages.any { it.startsWith("permission:") && it.contains("BLUETOOTH_CONNECT") })
        assertEquals(0, answer(post("isGrantedBluetoothPermission"))!!["data"].asInt)
        assertEquals(true, answer(post("isOpenBluetooth"))!!["data"].asBoolean)
        post("openBluetoothSettingsPage")
        assertTrue(messages.any { it.startsWith("intent:") && it.contains("android.settings.BLUETOOTH_SETTINGS") })
    }
}
