/*
 * Timer callbacks: each tick gives the milliseconds left, and finish reports whether ticks are
 * still valid.
 */
package com.cyvizo.mbservice.cognitive

interface OnTimerListener {
    fun onFinish(isTickValid: Boolean)
    fun onTick(millisUntilFinished: Long)
}
