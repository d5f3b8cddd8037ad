/*
 * Wraps a CountDownTimer that ticks every millisecond over the given duration and passes its ticks
 * and its finish to an OnTimerListener.
 */
package com.cyvizo.mbservice.cognitive

import android.os.CountDownTimer

class TimerTask(duration: Long, onTimerListener: OnTimerListener) {
    internal var isTickValid = true
    private var timer: CountDownTimer? = object : CountDownTimer(duration, 1) {
        override fun onFinish() {
            onTimerListener.onFinish(isTickValid)
        }

        override fun onTick(millisUntilFinished: Long) {
            if (isTickValid)
                onTimerListener.onTick(millisUntilFinished)
        }
    }

    fun start() {
        timer?.start()
    }

    /**
     * Silences later ticks, while onFinish still fires and reports false.
     */
    fun invalidateTick() {
        isTickValid = false
    }
}
