/*
 * Handles one received datagram: passes its UTF-8 text to the listener, prints it, and sends
 * responseData back to the sender if it is set.
 */
package com.cyvizo.xlink.devicediscovery

import java.net.DatagramPacket
import java.net.DatagramSocket

/**
 * 处理客户端请求的线程类.
 */
class UdpServerThread(
    private val responseData: String?,
    private val packet: DatagramPacket,
    private val socket: DatagramSocket,
    private val listener: (String) -> Unit
) :
    Runnable {

    private val data = ByteArray(1024)

    override fun run() {
        // Only packet.length bytes are decoded, because the buffer may be longer than the
        // datagram.
        val info = String(packet.data, 0, packet.length, Charsets.UTF_8)
        listener(info)
        println("我是UDP服务器，客户端说：$info")

        if (responseData != null) {
            // The reply is addressed to the sender's address and port.
            val sendPacket =
                DatagramPacket(
                    responseData.toByteArray(),
                    responseData.toByteArray().size,
                    packet.address,
                    packet.port
                )
            socket.send(sendPacket)
        }
    }
}
