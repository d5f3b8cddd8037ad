/*
 * Wraps a failed download's task id and message as an onError event.
 */
package com.cyvizo.mbservice.download

import com.cyvizo.mbmiddleware.MBEvent

data class DownloadError(
    val taskId: String,
    val msg: String
) {
    fun toEvent(): MBEvent {
        return MBEvent("download", "onError", this)
    }
}
