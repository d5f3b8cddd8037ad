package com.cyvizo.xcs.util

import android.app.Activity
import android.graphics.Point
import android.os.Build

/**
 * Screen measures.
 */
object ScreenUtils {
    /**
     * The full size of the activity's display in pixels, system bars included.
     */
    fun getScreenSize(activity: Activity): Point {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bounds = activity.windowManager.maximumWindowMetrics.bounds
            return Point(bounds.width(), bounds.height())
        }
        val point = Point()
        @Suppress("DEPRECATION")
        activity.windowManager.defaultDisplay.getRealSize(point)
        return point
    }
}
