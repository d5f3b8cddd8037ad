package com.cyvizo.xble.protocol.data

/**
 * @Description: XProtocol传输协议，返回{cmd: xxx, msg: xxx}格式的数据包
 *
 */
data class XProtocolPackage(

    /**
     * 指令
     */
    val cmd: Int,

    /**
     * 消息体
     */
    val msg: String
)
