/*
 * Starts one-shot TCP and UDP sends and keeps at most one TCP server and one UDP server per port,
 * each in its own port-keyed map. Starting a listener on a port first stops whatever server the
 * map holds for that port, then starts and stores the new one. Stopping a port stops and removes
 * its server and does nothing if the port has none.
 */
package com.cyvizo.xlink.devicediscovery

import java.util.HashMap

class DeviceDiscovery {

    /**
     * Entries exist from a listen call until the matching stop call for that port.
     */
    private val tcpServerMap = HashMap<Int, TcpServer>()
    private val udpServerMap = HashMap<Int, UdpServer>()

    fun sendTcpData(ip: String, port: Int, data: String) {
        val client = TcpClient(ip, port)
        client.send(data)
    }

    fun listenTcp(port: Int, data: String?, listener: (Int, String) -> Unit) {
        tcpServerMap[port]?.stop()
        val server = TcpServer(port, data, listener)
        server.start()
        tcpServerMap[port] = server
    }

    fun stopListenTcp(port: Int) {
        tcpServerMap[port]?.stop()
        tcpServerMap.remove(port)
    }

    fun sendUdpData(ip: String, port: Int, data: String, listener: (String) -> Unit) {
        val client = UdpClient(ip, port, listener)
        client.send(data)
    }

    fun listenUdp(port: Int, data: String?, listener: (Int, String) -> Unit) {
        udpServerMap[port]?.stop()
        val server = UdpServer(port, data, listener)
        server.start()
        udpServerMap[port] = server
    }

    fun stopListenUdp(port: Int) {
        udpServerMap[port]?.stop()
        udpServerMap.remove(port)
    }

}
