/*
 * Callback for the window closing, which MBServiceCognitive answers by tearing the window down.
 */
package com.cyvizo.mbservice.cognitive

interface OnWindowCloseListener {
    fun onWindowClosed()
}
