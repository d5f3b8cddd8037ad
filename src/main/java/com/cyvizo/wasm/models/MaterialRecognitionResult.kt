/*
 * Carries one material recognition outcome: x, y, material name and result code.
 */
package com.cyvizo.wasm.models

data class MaterialRecognitionResult(
    val x: Int,
    val y: Int,
    val materialname: String,
    val result: Int
)
