/*
 * Identifies a request by id, service, method and optional client.
 */
package com.cyvizo.mbmiddleware

data class Header(
    val id: Int,
    val service: String,
    val method: String,
    val client: String?
) {
}
