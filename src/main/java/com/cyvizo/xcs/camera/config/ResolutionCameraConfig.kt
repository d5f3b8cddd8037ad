package com.cyvizo.xcs.camera.config

import android.content.Context
import android.util.Size
import androidx.camera.core.AspectRatio
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy

/**
 * Asks for preview and analysis frames whose short side is [imageQuality] pixels (720 or 1080)
 * in the screen's nearest standard ratio, e.g. 1280x720 on a 16:9 screen or 1440x1080 on a 4:3
 * one; the camera falls back to the closest size it has.
 */
open class ResolutionCameraConfig(context: Context, imageQuality: Int) : QrCameraConfig() {

    private val resolutionSelector: ResolutionSelector

    init {
        val metrics = context.resources.displayMetrics
        val aspectRatio = AspectRatioCameraConfig.aspectRatio(metrics.widthPixels, metrics.heightPixels)
        val longSide = if (aspectRatio == AspectRatio.RATIO_16_9) {
            imageQuality * 16 / 9
        } else {
            imageQuality * 4 / 3
        }
        // Sizes are in the sensor's landscape orientation.
        resolutionSelector = ResolutionSelector.Builder()
            .setAspectRatioStrategy(AspectRatioStrategy(aspectRatio, AspectRatioStrategy.FALLBACK_RULE_AUTO))
            .setResolutionStrategy(
                ResolutionStrategy(
                    Size(longSide, imageQuality),
                    ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER
                )
            )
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
}
