/*
 * Declares the broadcast action and extra key that carry forwarded volume-down presses.
 */
@file:JvmName("VideoRecordAndPreviewActivityKt")

package com.cyvizo.xcs.second_calibrate.video_record

private const val IMMERSIVE_FLAG_TIMEOUT = 500L

const val KEY_EVENT_ACTION = "key_event_action"
const val KEY_EVENT_EXTRA = "key_event_extra"
