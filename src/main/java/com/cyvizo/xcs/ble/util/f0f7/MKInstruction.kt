/*
 * Provides a helper that allocates heap byte buffers using little-endian byte order.
 */
package com.cyvizo.xcs.ble.util.f0f7

import java.nio.ByteBuffer
import java.nio.ByteOrder

internal fun createLittleEndianByteBuffer(size: Int): ByteBuffer {
    return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
}
