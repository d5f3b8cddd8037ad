/*
 * Wraps a file path as a "native" "openFile" event whose payload is this object.
 */
package com.cyvizo.mbservice.native_

import com.cyvizo.mbmiddleware.MBEvent

data class OpenFileEvent(
    val filePath: String
) {
    fun toEvent() = MBEvent("native", "openFile", this)
}
