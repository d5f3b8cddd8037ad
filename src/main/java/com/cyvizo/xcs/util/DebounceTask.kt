package com.cyvizo.xcs.util

import android.os.Handler
import android.os.Looper

/**
 * Runs [action] on the main thread once [delayMillis] have passed without another [run] call;
 * calls that come closer together than that collapse into one.
 */
class DebounceTask(private val action: () -> Unit, private val delayMillis: Long) {
    private val handler = Handler(Looper.getMainLooper())
    private val runnable = Runnable { action() }

    fun run() {
        handler.removeCallbacks(runnable)
        handler.postDelayed(runnable, delayMillis)
    }
}
