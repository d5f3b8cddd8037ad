package com.cyvizo.xcs.camera

import android.content.Context

/**
 * Screen measure used by the QR code screens.
 */
object BGAQRCodeUtil {
    /**
     * The status bar height in pixels from the system dimension; 0 without a context or when the
     * system has none.
     */
    fun getStatusBarHeight(context: Context?): Int {
        context ?: return 0
        val resId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resId > 0) context.resources.getDimensionPixelSize(resId) else 0
    }
}
