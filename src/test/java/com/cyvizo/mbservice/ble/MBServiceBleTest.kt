package com.cyvizo.mbservice.ble

import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import com.cyvizo.xble.BluetoothStandIn
import com.cyvizo.xble.StandInBluetoothManager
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
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class, StandInBluetoothManager::class])
class MBServiceBleTest {
    private val messages = CopyOnWriteArrayList<String>()
    private val host = PageHost({ messages.add(it) })
    private val app = host.activity.application
    private var id = 0
    private val service = BluetoothStandIn.UART_SERVICE.toString()
    private val write = BluetoothStandIn.UART_WRITE.toString()
    private val notify = BluetoothStandIn.UART_NOTIFY.toString()

    @After
    fun tearDown() {
        host.controller.pause().stop().destroy()
    }

    private fun json() = messages.filter { it.startsWith("{") }.map { JsonParser.parseString(it).asJsonObject }

    /** Posts a bluetooth call and returns its answer (waiting for answers that come later). */
    private fun call(method: String, params: String = "{}"): JsonObject {
        val n = ++id
        host.post("""{"id":$n,"client":"web","service":"bluetooth","method":"$method","params":$params}""")
        repeat(100) {
            json().firstOrNull { it["type"].asString == "response" && it["data"].asJsonObject["id"].asInt == n }
                ?.let { return it["data"].asJsonObject }
            host.settle(quietMillis = 100)
        }
        throw AssertionError("no answer to $method in $messages")
    }

    private fun events(name: String) = JsonArray().apply {
        json().filter { it["type"].asString == "event" }.map { it["data"].asJsonObject }
            .filter { it["eventName"].asString == name }.forEach { add(it["data"]) }
    }

    @Test
    fun adapterScanConnectAndMessagingWithADevice() {
        BluetoothStandIn.switch(app, true)
        val echo = BluetoothStandIn.advertise(app, "C0:FF:EE:00:00:01", "XCS Echo", rssi = -42) { listOf(it) }

        // state, switch events, the system's enable request
        assertEquals(0, call("init")["code"].asInt)
        assertEquals(true, call("isBluetoothEnable")["data"].asBoolean)
        BluetoothStandIn.switch(app, false)
        host.settle()
        assertEquals(false, call("isBluetoothEnable")["data"].asBoolean)
        BluetoothStandIn.switch(app, true)
        host.settle()
        assertEquals("""[{"state":false},{"state":true}]""", events("switchState").toString())
        call("requestOpenBluetooth")
        assertTrue(messages.any { it.startsWith("intent:") && it.contains("android.bluetooth.adapter.action.REQUEST_ENABLE") })

        // scan, list, connect
        call("startScan")
        assertEquals("""[{"name":"XCS Echo","uuid":"C0:FF:EE:00:00:01","rssi":-42}]""", call("getDeviceList")["data"].toString())
        val device = """"deviceUuid":"C0:FF:EE:00:00:01""""
        assertEquals(0, call("connectToDevice", "{$device}")["code"].asInt)
        assertEquals("""[{$device}]""", events("connected").toString())

        // services, characteristics, messages both ways
        assertEquals("""[{"uuid":"$service"}]""", call("getServiceList", "{$device}")["data"].toString())
        assertEquals(
            """[{"uuid":"$write","isSupportNotify":false,"isSupportWrite":true},{"uuid":"$notify","isSupportNotify":true,"isSupportWrite":false}]""",
            call("getCharacteristicList", """{$device,"serviceUuid":"$service"}""")["data"].toString()
        )
        call("registerMsgCallback", """{$device,"serviceUuid":"$service","characteristicUuid":"$notify"}""")
        assertEquals(0, call("sendMessage", """{"msg":[104,255],$device,"serviceUuid":"$service","characteristicUuid":"$write"}""")["code"].asInt)
        host.settle()
        assertArrayEquals(byteArrayOf(104, -1), echo.written.single())
        echo.notify(byteArrayOf(7))
        host.settle()
        assertEquals(listOf("[104,-1]", "[7]"), events("bleReceive").map { it.asJsonObject["msg"].toString() })
        call("unregisterMsgCallback", """{$device,"serviceUuid":"$service","characteristicUuid":"$notify"}""")
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, echo.clientConfig)
        call("sendMessage", """{"msg":[8],$device,"serviceUuid":"$service","characteristicUuid":"$write"}""")
        host.settle()
        assertEquals(2, events("bleReceive").size())

        assertEquals(0, call("disconnectDevice", "{$device}")["code"].asInt)
        assertEquals("""[{$device}]""", events("didLoseConnect").toString())
        assertEquals(0, call("dispose")["code"].asInt)
    }

    @Test
    fun peripheralServerOffersServicesAndTalksToACentral() {
        BluetoothStandIn.switch(app, true)
        val serviceUuid = "0000fff0-0000-1000-8000-00805f9b34fb"
        val charUuid = "0000fff1-0000-1000-8000-00805f9b34fb"
        call("initServer")
        val chars = """[{\"uuid\":\"$charUuid\",\"writable\":true,\"notifiable\":true}]"""
        assertEquals(0, call("addService", """{"serviceUuid":"$serviceUuid","characteristicInfoList":"$chars"}""")["code"].asInt)
        assertEquals("""[{"uuid":"$serviceUuid"}]""", call("getServiceListInServer")["data"].toString())
        assertEquals(
            """[{"uuid":"$charUuid","isSupportNotify":true,"isSupportWrite":true}]""",
            call("getCharacteristicListInServer", """{"serviceUuid":"$serviceUuid"}""")["data"].toString()
        )

        val central = BluetoothStandIn.adapter(app).getRemoteDevice("C0:FF:EE:00:00:99")
        shadowOf(central).setName("Phone")
        val server: BluetoothGattServer = StandInBluetoothManager.connectCentral(app, central)
        assertEquals("""[{"name":"Phone","uuid":"C0:FF:EE:00:00:99"}]""", call("getConnectedDevices")["data"].toString())
        val ids = """"deviceUuid":"C0:FF:EE:00:00:99","serviceUuid":"$serviceUuid","characteristicUuid":"$charUuid""""
        call("registerMsgCallbackInServer", "{$ids}")
        val characteristic = server.getService(UUID.fromString(serviceUuid)).getCharacteristic(UUID.fromString(charUuid))
        shadowOf(server).notifyOnCharacteristicWriteRequest(central, 1, characteristic, false, true, 0, "hi".toByteArray())
        host.settle()
        assertEquals("hi", events("bleReceive").single().asJsonObject["msg"].asString)
        assertEquals(0, call("sendMessageToClient", """{"msg":"yo",$ids}""")["code"].asInt)
        assertArrayEquals("yo".toByteArray(), characteristic.value)

        val advertising = call("startAdvertising", """{"serviceUuids":["$serviceUuid"]}""")
        assertEquals(advertising.toString(), 0, advertising["code"].asInt)
        assertEquals(0, call("stopAdvertising")["code"].asInt)
        call("removeService", """{"serviceUuid":"$serviceUuid"}""")
        assertEquals("[]", call("getServiceListInServer")["data"].toString())
        assertEquals(0, call("stopServer")["code"].asInt)
    }

    @Test
    fun unknownDeviceEarlyStopAndUnknownMethodAnswerErrors() {
        BluetoothStandIn.switch(app, true)
        call("startScan")
        assertEquals(1, call("connectToDevice", """{"deviceUuid":"C0:FF:EE:00:00:77"}""")["code"].asInt)
        assertEquals(1, call("stopAdvertising")["code"].asInt)
        assertEquals(1, call("nothing")["code"].asInt)
    }
}
