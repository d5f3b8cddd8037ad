package com.cyvizo.mbservice.file

import com.cyvizo.mbmiddleware.MBEvent

data class CompressProgress(val filePath: String, val progress: Float) {

    fun toEvent(): MBEvent {
        return MBEvent("file", "compressProgress", this)
    }

}
