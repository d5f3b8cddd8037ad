/*
 * Pairs a header with result data or an exception; toWebResponse flattens them and sends a null
 * error or message as an empty string.
 */
package com.cyvizo.mbmiddleware

data class Response(val header: Header, val data: Any? = null, val error: Exception? = null) {

    fun toWebResponse(): WebResponse {
        return WebResponse(
            id = header.id,
            service = header.service,
            method = header.method,
            client = header.client,
            data = data,
            error = error?.message ?: ""
        )
    }
}
