package com.cyvizo.xlink.core

/**
 * [type] 0 answers a request, 1 is an event; [code] 0 is success.
 */
data class RpcResponse(
    val id: Int,
    val type: Int,
    val method: String?,
    val data: Any?,
    val message: String? = null,
    val code: Int = 0
)
