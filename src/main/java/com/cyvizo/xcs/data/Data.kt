package com.cyvizo.xcs.data

/**
 * Bundles an OSS storage configuration with access key credentials and an STS token.
 */
data class Data(
    val ossConfig: OssConfig,
    val accessKeyId: String,
    val accessKeySecret: String,
    val stsToken: String
)
