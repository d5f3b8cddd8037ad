/*
 * Event payload: a name plus a result and failReason with defaults.
 */
package com.cyvizo.xcs.events

data class PhotoAlignment(
    val name: String,
    val result: String = "success",
    val failReason: String = "",
)
