package com.cyvizo.xlink.devicediscovery

import java.io.IOException
import java.net.ServerSocket
import java.util.concurrent.Future

/**
 * Listens for TCP connections on [port]. Each connection is read to its end on its own
 * TcpServerThread, which hands the text to [listener] together with [port] and, if [responseData]
 * is set, writes it back.
 */
class TcpServer(private val port: Int, private val responseData: String?, private val listener: (Int, String) -> Unit) {

    private var loop: Future<*>? = null

    @Volatile
    private var serverSocket: ServerSocket? = null

    fun start() {
        val socket = ServerSocket(port)
        serverSocket = socket
        loop = DeviceDiscoveryHelper.threadPool.submit {
            try {
                while (!socket.isClosed) {
                    val client = socket.accept()
                    DeviceDiscoveryHelper.threadPool.submit(TcpServerThread(responseData, client) { listener(port, it) })
                }
            } catch (e: IOException) {
                // stop closes the socket, which ends the blocking accept with an exception
                if (!socket.isClosed) e.printStackTrace()
            }
        }
    }

    fun stop() {
        serverSocket?.close()
        // The port is only released once the loop has left its blocking call, so wait for it: a
        // new server on the same port can then bind at once.
        loop?.get()
        serverSocket = null
        loop = null
    }
}
