/*
 * Converts between a JSON form {cmd, msg} and frames built by the shared XProtocolTool. Sending
 * parses the JSON, hands cmd and the UTF-8 msg bytes to the tool, and returns each frame's bytes.
 * Receiving first registers a callback on the tool and then feeds it the frame, and any message
 * the callback gets is re-encoded as that same JSON.
 */
package com.cyvizo.xble.protocol.impl

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.cyvizo.xble.protocol.TransferProtocol
import com.cyvizo.xble.protocol.XProtocolTool
import com.cyvizo.xble.protocol.data.XProtocolPackage

/**
 * @Description: XProtocol传输协议
 *
 */
class XProtocol : TransferProtocol() {

    override fun packageData(data: ByteArray): List<ByteArray> {
        val xProtocolPackage: XProtocolPackage

        try {
            val str = String(data)
            // Malformed JSON is rethrown as a RuntimeException that names the expected shape.
            xProtocolPackage = Gson().fromJson(str, XProtocolPackage::class.java)
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
            throw RuntimeException("Please pass parameters in the format of {cmd: xxx, msg: xxx}!")
        }

        val packageList = XProtocolTool.instance.packageProtoData(
            xProtocolPackage.cmd,
            xProtocolPackage.msg.toByteArray()
        )
        val byteArrays = mutableListOf<ByteArray>()
        // Copies each frame's bytes in the order the tool produced them.
        packageList.forEach {
            byteArrays.add(it.bytes)
        }
        return byteArrays
    }

    override fun decodeResult(
        byteArray: ByteArray,
        deviceAddress: String,
        serviceUuid: String,
        characteristicUuid: String
    ) {
        val xProtocolTool = XProtocolTool.instance
        // Replaces the shared tool's single callback before the frame is fed in, so a message that
        // this frame completes carries this call's device address and UUIDs.
        xProtocolTool.setOnReceiveCallback { cmd, msg ->
            val json = Gson().toJson(XProtocolPackage(cmd, msg))
            resultListener?.onMessageReceive(
                json.toByteArray(),
                deviceAddress,
                serviceUuid,
                characteristicUuid
            )
        }
        // Results are not returned here; any delivery goes through the callback set above.
        xProtocolTool.onReceivedData(byteArray)
    }
}
