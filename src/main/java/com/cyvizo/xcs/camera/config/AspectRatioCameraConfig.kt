package com.cyvizo.xcs.camera.config

import android.content.Context
import androidx.camera.core.AspectRatio
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Asks for preview and analysis frames in the standard ratio (4:3 or 16:9) nearest to the
 * screen's, leaving the size to the camera.
 */
open class AspectRatioCameraConfig(context: Context) : QrCameraConfig() {

    private val resolutionSelector: ResolutionSelector

    init {
        val metrics = context.resources.displayMetrics
        val aspectRatio = aspectRatio(metrics.widthPixels, metrics.heightPixels)
        resolutionSelector = ResolutionSelector.Builder()
            .setAspectRatioStrategy(AspectRatioStrategy(aspectRatio, AspectRatioStrategy.FALLBACK_RULE_AUTO))
            .build()
    }

    override fun options(builder: Preview.Builder): Preview {
        builder.setResolutionSelector(resolutionSelector)
        return super.options(builder)
    }

    override fun options(builder: ImageAnalysis.Builder): ImageAnalysis {
        builder.setResolutionSelector(resolutionSelector)
        return super.options(builder)
    }

    companion object {
        /**
         * RATIO_4_3 or RATIO_16_9, whichever is closer to width:height; ties go to 4:3.
         */
        internal fun aspectRatio(width: Int, height: Int): Int {
            val ratio = max(width, height).toDouble() / min(width, height)
            return if (abs(ratio - 4.0 / 3.0) <= abs(ratio - 16.0 / 9.0)) {
                AspectRatio.RATIO_4_3
            } else {
                AspectRatio.RATIO_16_9
            }
        }
    }
}
