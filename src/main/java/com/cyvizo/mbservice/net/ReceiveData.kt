/*
 * Payload of UDPReceive and TCPReceive events: the port and the received text.
 */
package com.cyvizo.mbservice.net

data class ReceiveData(
        val port:Int,
        val data:String
)
