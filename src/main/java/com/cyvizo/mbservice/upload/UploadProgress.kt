package com.cyvizo.mbservice.upload

import com.cyvizo.mbmiddleware.MBEvent

data class UploadProgress(val taskId: String, val progress: Long) {
    fun toEvent(): MBEvent {
        return MBEvent(
            "upload",
            "onProgress",
            this
        )
    }
}
