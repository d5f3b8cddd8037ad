/*
 * Groups paths, points, sizes and flags for one image-correction request.
 */
package com.cyvizo.wasm.models

data class ImageCorrectParameter(
    val imgPath: String,
    val onnxModelPath: String,
    val points: Array<FloatArray>,
    val formatW: Int,
    val formatH: Int,
    val deviceType: Int,
    val isNeedRecognizeMaterial: Boolean,
    val recognitionOnnxModelPath: String,
    val intrinsicPath: String,
    val materialsHeight: Double
)
