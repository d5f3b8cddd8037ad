/*
 * Frames an outgoing command as a start frame, data frames of at most 13 payload bytes and an end
 * frame, and rebuilds incoming frames into a string passed to the onReceive callback.
 * packageProtoData advances mSequence once per message, so every frame of that message carries the
 * same sequence byte. Incoming frames are collected in buffers keyed by command and sequence; a
 * start frame must come before its data frames, and the end frame flushes the buffer. Every frame
 * ends with an XOR checksum of its other bytes. The single shared instance holds this state for
 * all callers.
 */
package com.cyvizo.xble.protocol

import com.cyvizo.xble.protocol.data.DataPackage
import kotlin.experimental.xor

class XProtocolTool private constructor() {
    companion object {
        /**
         * Created once, under a lock, on first access; mSequence and buffers then live in this one
         * object.
         */
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            XProtocolTool()
        }
    }

    //sequence
    private var mSequence: Int = 0


    /**
     * Keyed by the command byte and the sequence byte written as signed decimal text, so cmd 2
     * with seq 1 gives "21".
     */
    private var buffers = mutableMapOf<String, ByteArray>()

    // 接收协议解析之后的已经截头去尾校验完成的纯数据
    private var onReceive: ((cmd: Int, data: String) -> Unit)? = null

    /**
     * 添加接受数据回调
     */
    fun setOnReceiveCallback(receiver: (cmd: Int, data: String) -> Unit) {
        // Replaces any earlier callback; only one receiver is held.
        onReceive = receiver
    }

    /**
     * 校验码生成(异或)
     */
    private fun verifyCode(data: ByteArray): Int {
        var check: Byte = 0
        // Skips the last byte, the checksum slot, so the same routine builds and checks frames:
        // for A5 5A 01 00 00 02 01 it gives FF, FE, FE, FE, FC, FD.
        for (i in 0 until data.lastIndex) {
            check = (check xor data[i])
        }
        // toUByte keeps the result in 0..255; callers convert back with toByte before comparing.
        return check.toUByte().toInt()
    }


    fun onReceivedData(bytes: ByteArray) {
        // Anything shorter than an empty frame is dropped silently.
        if (bytes.size < FRAME_LENGTH_MIN) {
            return
        }
        val verifyCode = verifyCode(bytes)
        if (verifyCode.toByte() != bytes.last()) {
            print("校验失败")
            return
        }

        val cmd = bytes[FRAME_POS_CMD]
        val seq = bytes[FRAME_POS_SEQ]
        val dataLength = dataLength(bytes)
        // In control frames this byte is the start or end flag; in data frames it is the first
        // payload byte, so the size-8 and zero-length checks tell them apart.
        val flag = bytes[FRAME_POS_DATA_0]
        // A start frame opens an empty buffer; a second start for the same key discards what the
        // existing one had gathered.
        if (bytes.size == 8 && flag.toInt() == TRANSFER_START && dataLength == 0) {
            var buffer = buffers["" + cmd + seq]
            if (buffer == null || buffer.isNotEmpty()) {
                buffer = byteArrayOf()
                buffers["" + cmd + seq] = buffer
            }
        } else if (bytes.size == 8 && flag.toInt() == TRANSFER_END && dataLength == 0) {
            var buffer = buffers["" + cmd + seq]
            if (buffer != null)
                // The bytes are decoded with String(ByteArray), the platform default charset;
                // nothing fires if no start frame opened the buffer.
                onReceive?.invoke(cmd.toInt(), String(buffer))
            // The entry is removed even when nothing was delivered, so a repeated end frame
            // delivers nothing.
            buffers.remove("" + cmd + seq)
        } else {
            // Data frames with no open buffer, before a start frame or after the end frame, are
            // dropped.
            var buffer = buffers["" + cmd + seq] ?: return
            // Takes everything between the command byte and the checksum without reading the
            // length field: a 20-byte frame yields 13 bytes.
            val frame = bytes.slice(FRAME_POS_DATA_0 until bytes.size - 1).toByteArray()
            println("frame:$frame")
            buffers["" + cmd + seq] = buffer.plus(frame)
        }
    }

    /**
     * 拼接数据包
     */
    fun packageProtoData(cmd: Int, msgBytes: ByteArray): MutableList<DataPackage> {
        // One increment per message; the start, data and end frames built below all read this same
        // value.
        mSequence++
        var sendDataIndex = 0
        // List order is send order: start first, data chunks in sequence, end last.
        val msgPackages = mutableListOf<DataPackage>()
        val dataLen = msgBytes.size

        val startPack = buildStartPackage(cmd)
        msgPackages.add(DataPackage(cmd, startPack))
        // 分包，每包最多13字节
        while (sendDataIndex < dataLen) {
            // A 30-byte message splits at 0..12, 13..25 and 26..29, giving data frames of 20, 20
            // and 11 bytes and five packages in all; an empty message yields only start and end.
            val minLen = Math.min(sendDataIndex + 13, dataLen)
            val destArray = ByteArray(minLen - sendDataIndex)
            System.arraycopy(msgBytes, sendDataIndex, destArray, 0, minLen - sendDataIndex)
            msgPackages.add(DataPackage(cmd, buildDataPackage(cmd, destArray)))
            sendDataIndex = minLen
        }

        val endPack = buildEndPackage(cmd)
        msgPackages.add(DataPackage(cmd, endPack))

        return msgPackages
    }

    /**
     * 构建开始字节
     * A5 5A 01 00 00 07 01 on 此时nn为00
     */
    private fun buildStartPackage(cmd: Int): ByteArray {
        // Control frames are always 8 bytes with length 0, exactly what onReceivedData tests for.
        val sendBuf = ByteArray(8)
        sendBuf[FRAME_POS_HEAD_1] = FRAME_HEAD_1.toByte()
        sendBuf[FRAME_POS_HEAD_2] = FRAME_HEAD_2.toByte()
        // The modulo keeps the sequence in 0..254, so mSequence 256 gives 1.
        sendBuf[FRAME_POS_SEQ] = ((mSequence % 255).toByte())
        sendBuf[FRAME_POS_LEN_HIGH] = 0.toByte()
        sendBuf[FRAME_POS_LEN_LOW] = 0.toByte()
        sendBuf[FRAME_POS_CMD] = (cmd.toByte())
        sendBuf[FRAME_POS_DATA_0] = TRANSFER_START.toByte()
        // Byte 7 is still 0 here, and verifyCode skips it anyway, so the checksum covers bytes
        // 0..6.
        sendBuf[7] = verifyCode(sendBuf).toByte()

        return sendBuf
    }

    /**
     * 构建结束字节
     * A5 5A 01 00 00 07 45 on
     */
    private fun buildEndPackage(cmd: Int): ByteArray {
        val sendBuf = ByteArray(8)
        sendBuf[FRAME_POS_HEAD_1] = FRAME_HEAD_1.toByte()
        sendBuf[FRAME_POS_HEAD_2] = FRAME_HEAD_2.toByte()
        sendBuf[FRAME_POS_SEQ] = ((mSequence % 255).toByte())
        sendBuf[FRAME_POS_LEN_HIGH] = 0.toByte()
        sendBuf[FRAME_POS_LEN_LOW] = 0.toByte()
        sendBuf[FRAME_POS_CMD] = (cmd.toByte())
        // Only this flag byte differs from the start frame.
        sendBuf[FRAME_POS_DATA_0] = TRANSFER_END.toByte()
        sendBuf[7] = verifyCode(sendBuf).toByte()

        return sendBuf
    }

    /**
     * 构建中间的数据包
     * 帧头(2) 序号(1) 长度(2) 命令(1) 数据(n) 校验(1)
     */
    private fun buildDataPackage(cmd: Int, datas: ByteArray): ByteArray {
        // FRAME_LENGTH_MIN counts header and checksum, so a 13-byte chunk makes a 20-byte frame.
        val sendBuf = ByteArray(FRAME_LENGTH_MIN + datas.size)
        sendBuf[FRAME_POS_HEAD_1] = FRAME_HEAD_1.toByte()
        sendBuf[FRAME_POS_HEAD_2] = FRAME_HEAD_2.toByte()
        sendBuf[FRAME_POS_SEQ] = ((mSequence % 255).toByte())
        // The length field holds the payload size, not the frame size.
        appendDataLength(sendBuf, datas.size)
        sendBuf[FRAME_POS_CMD] = (cmd.toByte())
        sendBuf[FRAME_POS_DATA_0] = TRANSFER_END.toByte()

        // The payload is written from byte 6 onward, and the checksum is computed after the copy
        // so it covers the data.
        System.arraycopy(datas, 0, sendBuf, FRAME_POS_DATA_0, datas.size)
        sendBuf[sendBuf.size - 1] = verifyCode(sendBuf).toByte()
        return sendBuf
    }

    /**
     * 包中第3、4位表示数据的长度（高字节在前）
     */
    private fun dataLength(bytes: ByteArray): Int {
        val length1 = bytes[FRAME_POS_LEN_HIGH]
        val length2 = bytes[FRAME_POS_LEN_LOW]
        // Joins the bytes high first: 00 0D gives 13; on receive it is only tested for zero.
        return (length1.toInt() shl 8) or length2.toInt()
    }

    /**
     * 写入数据的长度到包的第3、4位
     * 表示本包中数据字节的长度，非包长度
     */
    private fun appendDataLength(buffer: ByteArray, length: Int) {
        // Chunks from packageProtoData are at most 13 bytes, so the high byte is 0 and 13 becomes
        // 00 0D; toByte drops any bits above 0xFFFF.
        val byte1 = length shr 8
        val byte2 = length and 0xFF
        buffer[FRAME_POS_LEN_HIGH] = byte1.toByte()
        buffer[FRAME_POS_LEN_LOW] = byte2.toByte()
    }


}
