/*
 * Sends one UDP datagram from a new socket on the shared pool, then keeps receiving replies on
 * that socket and hands each one to the listener. A main-thread timer closes the socket after five
 * seconds, which makes the blocking receive throw, so the catch block is the normal way the loop
 * ends.
 */
package com.cyvizo.xlink.devicediscovery

import android.os.Handler
import android.os.Looper

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

class UdpClient(serviceIp: String, private val port: Int, private val listener: (String) -> Unit) {

    /**
     * Resolved in the constructor on the calling thread, so looking up a host name blocks the
     * caller.
     */
    private val address: InetAddress = InetAddress.getByName(serviceIp)
    /**
     * Written by the main-thread timer and read by the pool thread.
     */
    private var isStop: Boolean = false
    private val handler: Handler = Handler(Looper.getMainLooper())

    fun send(data: String) {
        DeviceDiscoveryHelper.threadPool.submit {
            try {
                val socket = DatagramSocket()
                val sendData = data.toByteArray()
                val packet = DatagramPacket(sendData, sendData.size, address, port)
                socket.send(packet)
                // Stop listening for replies after 5 seconds; closing the socket ends the blocking receive
                handler.postDelayed({
                    isStop = true
                    socket.close()
                }, 5000)
                while (!isStop) {
                    // A reply longer than 1048 bytes is truncated to the buffer size.
                    val dataRes = ByteArray(1048)
                    val packetRes = DatagramPacket(dataRes, dataRes.size)
                    socket.receive(packetRes)
                    // Decodes only the received length, using the platform default charset.
                    val data = String(packetRes.data, 0, packetRes.length)
                    listener(data)
                    println("发现设备 = " + data)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                println("stop socket")
            }
        }
    }
}
