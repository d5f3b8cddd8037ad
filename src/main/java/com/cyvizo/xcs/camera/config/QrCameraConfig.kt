package com.cyvizo.xcs.camera.config

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview

/**
 * Builds the camera selector and the use cases of the QR scanner. Subclasses tune each builder
 * and then call super to build it.
 */
open class QrCameraConfig {
    open fun options(builder: CameraSelector.Builder): CameraSelector = builder.build()

    open fun options(builder: Preview.Builder): Preview = builder.build()

    open fun options(builder: ImageAnalysis.Builder): ImageAnalysis = builder.build()
}
