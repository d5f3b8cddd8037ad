/*
 * Flat reply whose code defaults to 0 when error is null or empty, otherwise 1.
 */
package com.cyvizo.mbmiddleware

data class WebResponse(
    val id: Int,
    val service: String,
    val method: String,
    val client: String? = "",
    val data: Any? = null,
    val error: String? = null,
    val code: Int = if (error.isNullOrEmpty()) 0 else 1
)
