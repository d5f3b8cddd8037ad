package com.cyvizo.mbservice.ble

/**
 * Server-side message callback: each message a client writes arrives as a "bleReceive" event with
 * the bytes as text, the form sendMessageToClient takes.
 */
class RegisterMsgCallbackInServerHandler(
    private val deviceUuid: String,
    private val serviceUuid: String,
    private val characteristicUuid: String,
    private val service: MBServiceBle
) : (ByteArray) -> Unit {

    override fun invoke(msg: ByteArray) {
        service.delegate.send(BleReceiveMessage(deviceUuid, serviceUuid, characteristicUuid, String(msg)).toEvent())
    }
}
