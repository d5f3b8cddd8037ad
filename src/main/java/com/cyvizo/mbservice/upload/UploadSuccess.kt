package com.cyvizo.mbservice.upload

import com.cyvizo.mbmiddleware.MBEvent

data class UploadSuccess(val taskId: String) {
    fun toEvent(): MBEvent {
        return MBEvent(
            "upload",
            "onSuccess",
            this
        )
    }
}
