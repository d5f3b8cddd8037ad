package com.cyvizo.xcs.util

import com.google.zxing.BarcodeFormat
import java.util.EnumSet

/**
 * Barcode format sets handed to the zxing reader.
 */
object DecodeFormatManager {
    val QR_CODE_FORMATS: Set<BarcodeFormat> = EnumSet.of(BarcodeFormat.QR_CODE)
}
