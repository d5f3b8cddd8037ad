/*
 * Receives decoded message bytes with the device, service and characteristic they came from.
 */
package com.cyvizo.xble.protocol

interface MessageReceiveListener {

    fun onMessageReceive(
        msg: ByteArray,
        deviceAddress: String,
        serviceUuid: String,
        characteristicUuid: String
    )

}
