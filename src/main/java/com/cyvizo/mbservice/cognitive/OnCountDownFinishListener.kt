/*
 * Callback fired when a countdown ends, identified by its key.
 */
package com.cyvizo.mbservice.cognitive

interface OnCountDownFinishListener {
    fun onCountDownFinished(key: String)
}
