/*
 * Constants for the frame format XProtocolTool builds and parses: two sync bytes, the start and
 * end flags, command codes, and byte offsets within a frame.
 */
package com.cyvizo.xble.protocol

const val FRAME_HEAD_1: Int = 0xa5
const val FRAME_HEAD_2: Int = 0x5a
/**
 * Sits at FRAME_POS_DATA_0 of an 8-byte, zero-length frame to open or close a message.
 */
const val TRANSFER_START: Int = 0x01
const val TRANSFER_END: Int = 0x45
const val CMD_REQUEST_WIFI_LIST: Int = 0x00
const val CMD_RESPONSE_WIFI_LIST: Int = 0x01
const val CMD_CONNECT_WIFI: Int = 0x02
const val CMD_CONNECT_WIFI_RESULT: Int = 0x03
const val CMD_REQUEST_DEVICE_ID: Int = 0x04
const val CMD_RESPONSE_DEVICE_ID: Int = 0x05

//固定长度
const val MAX_FRAME_LENGTH = 13    // 最大帧长
/**
 * Six header bytes plus one checksum byte; a frame of this size carries no data.
 */
const val FRAME_LENGTH_MIN = 7     // 最小帧长
const val FRAME_POS_HEAD_1 = 0     // 第一个同步字符
const val FRAME_POS_HEAD_2 = 1     // 第二个同步字符
const val FRAME_POS_SEQ = 2        // 序号字节
const val FRAME_POS_LEN_HIGH = 3   // 长度高字节
const val FRAME_POS_LEN_LOW = 4    // 长度低字节
const val FRAME_POS_CMD = 5        // 命令字节
const val FRAME_POS_DATA_0 = 6     // 数据首字节
const val FRAME_POS_DATA_1 = 7     // 数据第二个字节
