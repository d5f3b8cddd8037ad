package com.cyvizo.xcs.data

/**
 * Pairs a picture's width and height with a temporary file path.
 */
data class CompressPicData(
    val meta: PicData,
    val tmpPath: String
)
