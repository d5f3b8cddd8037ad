package com.cyvizo.xcs.data

/**
 * Holds a picture's width and height as integers.
 */
data class PicData(
        val width: Int,
        val height: Int
)
