/*
 * Turns a CameraX VideoRecordEvent into a short text label.
 */
@file:JvmName("VideoRecordFragmentKt")

package com.cyvizo.xcs.second_calibrate.video_record.fragment

import androidx.camera.video.VideoRecordEvent

/**
 * Checks only five subtypes; any other VideoRecordEvent subtype yields "Error(Unknown)".
 */
fun VideoRecordEvent.getName(): String {
    return when (this) {
        is VideoRecordEvent.Status -> "Status"
        is VideoRecordEvent.Start -> "Started"
        is VideoRecordEvent.Finalize -> "Finalized"
        is VideoRecordEvent.Pause -> "Paused"
        is VideoRecordEvent.Resume -> "Resumed"
        else -> "Error(Unknown)"
    }
}
