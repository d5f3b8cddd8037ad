package com.cyvizo.xcs.util

import android.content.Context
import android.content.res.Resources

/**
 * dp to pixel conversion with the screen density, rounded to the nearest pixel.
 */
object DensityUtil {
    /**
     * Without a context the system density is used.
     */
    fun dp2px(context: Context?, dp: Float): Int {
        val density = (context?.resources ?: Resources.getSystem()).displayMetrics.density
        return (dp * density + 0.5f).toInt()
    }

    fun dip2px(context: Context?, dip: Float): Int {
        return dp2px(context, dip)
    }
}
