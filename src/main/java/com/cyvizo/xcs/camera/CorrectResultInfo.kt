package com.cyvizo.xcs.camera

import android.graphics.Bitmap
import com.cyvizo.wasm.models.MaterialRecognitionResult

/**
 * Outcome of one photo correction. D devices carry the corrected bitmap; other devices write it
 * to the buffer file and may carry a material recognition result.
 */
data class CorrectResultInfo(
    val resultFlag: Boolean,
    val bitmapForDDevice: Bitmap? = null,
    val materialRecognitionResult: MaterialRecognitionResult? = null
) {
    /**
     * The algorithm reports 0 for a recognised material, as it does for a successful correction.
     */
    fun isRecognizeMaterialSuccess(): Boolean = materialRecognitionResult?.result == 0
}
