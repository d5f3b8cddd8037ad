package com.cyvizo.xble.protocol.data

/**
 * @Description: 数据包实体
 *
 */
data class DataPackage(
    /**
     * 指令
     */
    val cmd: Int,

    /**
     * 数据
     */
    val bytes: ByteArray
)
