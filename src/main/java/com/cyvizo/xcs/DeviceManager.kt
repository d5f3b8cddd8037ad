/*
 * Holds one bound activity and uses it to report screen size, and to pad a root view so content
 * sits centred in a narrower column. bindActivity must come before any size query. The first
 * measured size is cached and reused afterwards. Because needScaleScreenSize returns false,
 * getSmartScreenSize currently returns the raw screen size and adjustActivityWidthIfTablet does
 * nothing.
 */
package com.cyvizo.xcs

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Point
import android.util.Log
import android.view.View

import com.cyvizo.xcs.util.ScreenUtils

object DeviceManager {
    private var activity: Activity? = null

    /**
     * Filled on the first getSize call and never reset, so binding a different activity later
     * keeps the first size.
     */
    private var sizeInfo: Point? = null


    fun bindActivity(activity: Activity) {
        this.activity = activity
    }

    private fun isTablet(): Boolean {
        if (activity == null) {
            return false
        }
        return activity!!.resources.configuration.isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_LARGE)
    }

    fun needScaleScreenSize(): Boolean {
        return false
    }

    private fun getSize(): Point? {
        if (sizeInfo == null) {
            // Needs a bound activity, or the non-null assertion throws.
            sizeInfo = ScreenUtils.getScreenSize(activity!!)
        }
        return sizeInfo
    }

    fun getSmartScreenSize(): Point? {
        if (activity == null) {
            return null
        }

        val sizeInfo = getSize()
        if (needScaleScreenSize()) {
            // Keeps the full height and narrows the width by a fixed ratio: a height of 1900 gives
            // a width of 900.
            return Point((sizeInfo!!.y * 0.47368421053f).toInt(), sizeInfo.y)
        }
        return sizeInfo
    }

    /**
     * 适配本地大屏
     */
    fun adjustActivityWidthIfTablet(rootView: View, color: Int = Color.parseColor("#111111")) {
        Log.d("DeviceManager", "BuildConfig.FLAVOR: ${BuildConfig.FLAVOR}")
        if (needScaleScreenSize()) {
            rootView.setBackgroundColor(color)
            val displayWidth = getSize()?.x ?: 0
            val contentWidth = getSmartScreenSize()?.x ?: 0
            // Splits the leftover width equally between the two sides: a display width of 1080 and
            // a content width of 900 give 90 on each side.
            val padding = ((displayWidth - contentWidth) / 2f).toInt()
            rootView.setPadding(padding, 0, padding, 0)
        }
    }
}
