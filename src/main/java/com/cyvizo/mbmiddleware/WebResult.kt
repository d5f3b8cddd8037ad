/*
 * Holds a payload tagged with a type string.
 */
package com.cyvizo.mbmiddleware

data class WebResult(val type: String, val data: Any)
