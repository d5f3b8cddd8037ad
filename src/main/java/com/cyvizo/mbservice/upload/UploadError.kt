/*
 * Packs a failed task's id and message into an "upload" "onError" event.
 */
package com.cyvizo.mbservice.upload

import com.cyvizo.mbmiddleware.MBEvent

data class UploadError(val taskId:String, val msg:String) {
    fun toEvent(): MBEvent {
        return MBEvent(
            "upload",
            "onError",
            this
        )
    }
}
