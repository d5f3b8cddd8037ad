package com.cyvizo.mbservice.ble

/**
 * Client-side message callback: each message from the device arrives as a "bleReceive" event with
 * the raw bytes, the form sendMessage takes.
 */
class RegisterMsgCallbackHandler(
    private val deviceUuid: String,
    private val serviceUuid: String,
    private val characteristicUuid: String,
    private val service: MBServiceBle
) : (ByteArray) -> Unit {

    override fun invoke(msg: ByteArray) {
        service.delegate.send(BleReceiveMessage(deviceUuid, serviceUuid, characteristicUuid, msg).toEvent())
    }
}
