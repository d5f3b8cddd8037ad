package com.cyvizo.xcs.data

/**
 * Describes an object-storage target: region, bucket, host, prefix directory and numeric type.
 */
data class OssConfig(
    val region: String,
    val bucket: String,
    val ossHost: String,
    val prefixDir: String,
    val ossType: Int
)
