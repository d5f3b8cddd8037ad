/*
 * Wraps a download's task id and progress value as an onProgress event.
 */
package com.cyvizo.mbservice.download

import com.cyvizo.mbmiddleware.MBEvent

data class DownloadProgress(
    val taskId: String,
    val progress: Float
) {
    fun toEvent(): MBEvent {
        return MBEvent("download", "onProgress", this)
    }
}
