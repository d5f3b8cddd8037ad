/*
 * Event sent by a service, carrying its name and optional payload.
 */
package com.cyvizo.mbmiddleware

data class MBEvent(
    val service: String,
    // 事件名
    val eventName: String,
    // 事件数据
    val data: Any?
)
