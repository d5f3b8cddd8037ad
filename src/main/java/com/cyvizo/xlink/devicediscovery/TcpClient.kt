/*
 * Sends one string over a new TCP connection on the shared pool, then shuts down output so the
 * peer sees end of stream, and closes the socket. Connection or write failures stay inside the
 * submitted task and never reach the caller.
 */
package com.cyvizo.xlink.devicediscovery

import java.io.PrintWriter
import java.net.Socket

class TcpClient(private val serviceIp: String, private val port: Int) {

    fun send(data: String) {
        DeviceDiscoveryHelper.threadPool.submit {
            val socket = Socket(serviceIp, port)
            try {
                val os = socket.getOutputStream()
                val pw = PrintWriter(os)
                pw.write(data)
                pw.flush()
                // Shutting down output gives the peer a -1 read, which is what ends the read loop
                // in TcpServerThread.
                socket.shutdownOutput()
                pw.close()
                os.close()
            } finally {
                socket.close()
            }
        }
    }
}
