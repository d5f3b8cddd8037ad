package com.cyvizo.xlink.core

/**
 * [params] is the page's params as a JSON string.
 */
data class RpcRequest(
    val id: Int,
    val service: String,
    val method: String,
    val type: Int = 0,
    val params: String = ""
)
