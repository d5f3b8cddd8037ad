/*
 * Pairs an integer result, a corrected image path and optional recognition data.
 */
package com.cyvizo.wasm.models

data class CorrectAndRecognitionResult(
    val result: Int,
    val correctImagePath: String,
    val materialRecognitionResult: MaterialRecognitionResult?
)
