/*
 * Base for framing schemes: packageData splits outgoing bytes into writable chunks, and
 * decodeResult parses incoming bytes and reports through resultListener.
 */
package com.cyvizo.xble.protocol

/**
 * 蓝牙数据传输协议接口类
 */
abstract class TransferProtocol {
    var resultListener: MessageReceiveListener? = null

    abstract fun packageData(data: ByteArray): List<ByteArray>

    abstract fun decodeResult(
        byteArray: ByteArray,
        deviceAddress: String,
        serviceUuid: String,
        characteristicUuid: String
    )

}
