/*
 * Passes bytes through unchanged: outgoing data goes out as one packet, and each incoming frame
 * reaches the result listener as received.
 */
package com.cyvizo.xble.protocol.impl

import com.cyvizo.xble.protocol.TransferProtocol

/**
 * @Description: 纯文本协议，不对数据进行任何解析
 *
 */
class PlainTextProtocol : TransferProtocol() {
    override fun packageData(data: ByteArray): List<ByteArray> {
        // The whole payload becomes one packet, however long it is.
        return arrayListOf(data)
    }

    override fun decodeResult(
        byteArray: ByteArray,
        deviceAddress: String,
        serviceUuid: String,
        characteristicUuid: String
    ) {
        resultListener?.onMessageReceive(byteArray, deviceAddress, serviceUuid, characteristicUuid)
    }
}
