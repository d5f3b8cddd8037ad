package com.cyvizo.xlink.devicediscovery

import com.cyvizo.xcs.start.PageHost
import com.cyvizo.xcs.start.RecordingWebView
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class DeviceDiscoveryRpcTest {
    private val messages = java.util.concurrent.CopyOnWriteArrayList<String>()
    private val host = PageHost({ messages.add(it) })
    private val loopback = InetAddress.getByName("127.0.0.1")
    private var id = 0

    @After
    fun tearDown() {
        host.controller.pause().stop().destroy()
    }

    private fun json() = messages.filter { it.startsWith("{") }.map { JsonParser.parseString(it).asJsonObject }

    /** Posts an xnet call and returns its answer's data object. */
    private fun call(method: String, params: String): JsonObject {
        val n = ++id
        host.post("""{"id":$n,"client":"web","service":"xnet","method":"$method","params":$params}""")
        return json().first { it["type"].asString == "response" && it["data"].asJsonObject["id"].asInt == n }["data"].asJsonObject
    }

    /** Waits for the callback event of [method] whose data passes [test]. */
    private fun event(method: String, test: (JsonElement) -> Boolean): JsonElement {
        repeat(50) {
            json().filter { it["type"].asString == "event" }.map { it["data"].asJsonObject }
                .firstOrNull { it["eventName"].asString == method && test(it["data"]) }?.let { return it["data"] }
            host.settle(quietMillis = 100)
        }
        throw AssertionError("no $method event in $messages")
    }

    @Test
    fun udpAndTcpTravelOverLoopbackAndStopFreesThePort() {
        val udpPort = DatagramSocket(0).use { it.localPort }
        assertEquals(true, call("listenUdp", "[$udpPort]")["data"].asBoolean)
        DatagramSocket().use { it.send(DatagramPacket("hello udp".toByteArray(), 9, loopback, udpPort)) }
        val received = event("listenUdp") { true }.asJsonArray
        assertEquals(udpPort, received[0].asInt)
        assertEquals("hello udp", received[1].asString)

        val tcpPort = ServerSocket(0).use { it.localPort }
        assertEquals(true, call("listenTcp", "[$tcpPort]")["data"].asBoolean)
        Socket(loopback, tcpPort).use { it.getOutputStream().write("a   b".toByteArray()) }
        assertEquals("a,b", event("listenTcp") { true }.asString)

        // sendTcpData[ip, _, port, data] reaches a listener; sendUdpData's replies come back
        ServerSocket(0, 1, loopback).use { server ->
            assertEquals(true, call("sendTcpData", "[\"127.0.0.1\",0,${server.localPort},\"to tcp\"]")["data"].asBoolean)
            server.soTimeout = 10_000
            assertEquals("to tcp", server.accept().use { String(it.getInputStream().readBytes()) })
        }
        val clientPort = DatagramSocket(0, loopback).use { device ->
            device.soTimeout = 10_000
            assertEquals(true, call("sendUdpData", "[\"127.0.0.1\",${device.localPort}]")["data"].asBoolean)
            val packet = DatagramPacket(ByteArray(1024), 1024)
            device.receive(packet)
            val sent = JsonParser.parseString(String(packet.data, 0, packet.length)).asJsonObject
            assertEquals(device.localPort, sent["port"].asInt)
            device.send(DatagramPacket("pong".toByteArray(), 4, packet.address, packet.port))
            packet.port
        }
        assertEquals("pong", event("sendUdpData") { true }.asString)
        // the reply window is 5 s: a reply after it is no longer received
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // the window's end is posted from the sending thread and was once not yet taken up here:
        // give the main looper a few more tries, 10 ms each, until the client's port is free
        repeat(10) {
            if (runCatching { DatagramSocket(clientPort, loopback).close() }.isFailure) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            }
        }
        DatagramSocket().use { it.send(DatagramPacket("late".toByteArray(), 4, loopback, clientPort)) }
        host.settle()
        assertTrue(json().none { it["type"].asString == "event" && it["data"].asJsonObject["data"].toString() == "\"late\"" })

        call("stopListenUdp", "[$udpPort]")
        call("stopListenTcp", "[$tcpPort]")
        DatagramSocket(udpPort, loopback).close()
        ServerSocket(tcpPort, 1, loopback).close()
    }

    @Test
    fun badPortTakenPortAndUnknownMethodAnswerErrors() {
        assertEquals(1, call("listenUdp", "[70000]")["code"].asInt)
        DatagramSocket(0).use { taken ->
            assertEquals(1, call("listenUdp", "[${taken.localPort}]")["code"].asInt)
        }
        ServerSocket(0).use { taken ->
            assertEquals(1, call("listenTcp", "[${taken.localPort}]")["code"].asInt)
        }
        assertTrue(call("nothing", "[]")["code"].asInt != 0)
        assertEquals("[\"1.0.0\"]", call("getVersion", "[]")["data"].toString())
        assertEquals(1, call("getLocalIp", "[]")["data"].asJsonArray.size())
    }
}
