/*
 * Two public string constants and a private Long value of 500.
 */
@file:JvmName("DebugForTestActivityKt")

package com.cyvizo.xcs.debug_test

private const val IMMERSIVE_FLAG_TIMEOUT = 500L
const val KEY_EVENT_ACTION = "key_event_action"
const val KEY_EVENT_EXTRA = "key_event_extra"
