package com.cyvizo.xcs.camera

/**
 * Wrapper data class to hold information about a specific size.
 */
data class SizeInfo(
    val width: Int,
    val height: Int,
    val minWidth: Float,
    val minHeight: Float
)
