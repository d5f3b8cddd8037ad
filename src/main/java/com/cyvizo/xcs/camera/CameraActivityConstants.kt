/*
 * Defines the local broadcast action and extra key used to forward volume-down key codes, compiled
 * under the JVM class name CameraActivityKt.
 */
@file:JvmName("CameraActivityKt")

package com.cyvizo.xcs.camera

private const val IMMERSIVE_FLAG_TIMEOUT = 500L
const val KEY_EVENT_ACTION = "key_event_action"
const val KEY_EVENT_EXTRA = "key_event_extra"
