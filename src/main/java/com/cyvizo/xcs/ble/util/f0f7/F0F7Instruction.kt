package com.cyvizo.xcs.ble.util.f0f7

import java.io.ByteArrayOutputStream

/**
 * One instruction frame of the accessory protocol: 0xF0, the data bytes, 0xF7. Every byte
 * between the markers must stay below 0x80, so values are sent "8 to 7": their little-endian bits
 * cut into 7-bit groups, lowest group first (a byte takes 2 groups, an int 5).
 */
class F0F7Instruction private constructor() {

    companion object {
        const val FRAME_START: Byte = 0xF0.toByte()
        const val FRAME_END: Byte = 0xF7.toByte()

        fun build(block: F0F7Instruction.() -> Unit): F0F7Instruction {
            return F0F7Instruction().apply(block)
        }
    }

    private val data = ByteArrayOutputStream()

    /** The whole frame, markers included. */
    val bytes: ByteArray
        get() = byteArrayOf(FRAME_START) + data.toByteArray() + byteArrayOf(FRAME_END)

    /** A byte sent as it is, such as an id or an action code. */
    fun addData(value: Byte) {
        data.write(value.toInt())
    }

    fun addData8to7(value: Byte) {
        write8to7(byteArrayOf(value))
    }

    fun addData8to7(value: Int) {
        write8to7(createLittleEndianByteBuffer(Int.SIZE_BYTES).putInt(value).array())
    }

    /** Only the low 32 bits are sent, as for a CRC32 value. */
    fun addData8to7(value: Long) {
        addData8to7(value.toInt())
    }

    /** A short that fits in 14 bits, sent in two 7-bit groups instead of three. */
    fun addMinShortData8to7(value: Short) {
        val v = value.toInt()
        data.write(v and 0x7F)
        data.write((v shr 7) and 0x7F)
    }

    private fun write8to7(littleEndian: ByteArray) {
        val bitCount = littleEndian.size * 8
        var bit = 0
        while (bit < bitCount) {
            var group = 0
            for (i in 0 until 7) {
                val index = bit + i
                if (index >= bitCount) break
                val b = littleEndian[index / 8].toInt() shr (index % 8) and 1
                group = group or (b shl i)
            }
            data.write(group)
            bit += 7
        }
    }
}
