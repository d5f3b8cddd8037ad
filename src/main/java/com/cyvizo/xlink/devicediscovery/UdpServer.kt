package com.cyvizo.xlink.devicediscovery

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.util.concurrent.Future

/**
 * Receives UDP datagrams on [port]. Each datagram is handled on its own UdpServerThread, which
 * hands the text to [listener] together with [port] and, if [responseData] is set, answers the
 * sender.
 */
class UdpServer(private val port: Int, private val responseData: String?, private val listener: (Int, String) -> Unit) {

    private var loop: Future<*>? = null

    @Volatile
    private var socket: DatagramSocket? = null

    fun start() {
        val datagramSocket = DatagramSocket(port)
        socket = datagramSocket
        loop = DeviceDiscoveryHelper.threadPool.submit {
            try {
                while (!datagramSocket.isClosed) {
                    // A new buffer per datagram, since the previous one is still read on its thread
                    val buffer = ByteArray(1024)
                    val packet = DatagramPacket(buffer, buffer.size)
                    datagramSocket.receive(packet)
                    DeviceDiscoveryHelper.threadPool.submit(UdpServerThread(responseData, packet, datagramSocket) { listener(port, it) })
                }
            } catch (e: IOException) {
                // stop closes the socket, which ends the blocking receive with an exception
                if (!datagramSocket.isClosed) e.printStackTrace()
            }
        }
    }

    fun stop() {
        socket?.close()
        // The port is only released once the loop has left its blocking call, so wait for it: a
        // new server on the same port can then bind at once.
        loop?.get()
        socket = null
        loop = null
    }
}
