package com.cyvizo.xcs.camera.config

import androidx.camera.core.ImageProxy

/**
 * Frame conversion for the QR decoder.
 */
object QRImageUtils {
    /**
     * Copies a YUV_420_888 frame into [nv21] as NV21: the full Y plane row by row, then V and U
     * interleaved at quarter resolution. Row and pixel strides of each plane are honoured, so
     * padded rows and semi-planar chroma both work. [nv21] must hold width * height * 3 / 2 bytes.
     */
    fun yuv_420_888toNv21(image: ImageProxy, nv21: ByteArray) {
        val width = image.width
        val height = image.height
        val yPlane = image.planes[0]
        val uPlane = image.planes[1]
        val vPlane = image.planes[2]
        val yBuffer = yPlane.buffer
        val uBuffer = uPlane.buffer
        val vBuffer = vPlane.buffer

        var pos = 0
        for (row in 0 until height) {
            val rowStart = row * yPlane.rowStride
            if (yPlane.pixelStride == 1) {
                yBuffer.position(rowStart)
                yBuffer.get(nv21, pos, width)
                pos += width
            } else {
                for (col in 0 until width) {
                    nv21[pos++] = yBuffer.get(rowStart + col * yPlane.pixelStride)
                }
            }
        }
        yBuffer.rewind()

        for (row in 0 until height / 2) {
            for (col in 0 until width / 2) {
                nv21[pos++] = vBuffer.get(row * vPlane.rowStride + col * vPlane.pixelStride)
                nv21[pos++] = uBuffer.get(row * uPlane.rowStride + col * uPlane.pixelStride)
            }
        }
    }
}
