/*
 * Routes each decoded message to the BleServer callback registered for its device, service and
 * characteristic, and drops it when none is registered.
 */
package com.cyvizo.xble.server

import com.cyvizo.xble.protocol.MessageReceiveListener

internal class ServerMessageReceiveListener(val bleServer: BleServer) : MessageReceiveListener {
    override fun onMessageReceive(msg: ByteArray, deviceAddress: String, serviceUuid: String, characteristicUuid: String) {
        bleServer.msgCallbackMap["$deviceAddress-$serviceUuid-$characteristicUuid"]?.invoke(msg)
    }
}
