package com.cyvizo.mbservice.upload

import com.cyvizo.mbmiddleware.MBEvent

/**
 * [progress]: percent of the request body sent, 0 to 100.
 */
data class UploadProgress(val taskId: String, val progress: Long) {
    fun toEvent(): MBEvent {
        return MBEvent(
            "upload",
            "onProgress",
            this
        )
    }
}
