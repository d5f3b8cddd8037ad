/*
 * Wraps a finished download's task id as an onSuccess event.
 */
package com.cyvizo.mbservice.download

import com.cyvizo.mbmiddleware.MBEvent

data class DownloadSuccess(val taskId: String) {
    fun toEvent(): MBEvent {
        return MBEvent("download", "onSuccess", this)
    }
}
