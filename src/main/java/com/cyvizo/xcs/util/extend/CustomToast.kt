/*
 * Holds a top toast's view and its optional rotation animator. dismiss detaches and hides the
 * view, then cancels the animator. Both references are nulled, so a repeated call does nothing,
 * and exceptions from either step are swallowed.
 */
package com.cyvizo.xcs.util.extend

import android.animation.ObjectAnimator
import android.view.View
import android.view.ViewGroup

data class CustomToast(private var rootView: View? = null, private var rotateAnimator: ObjectAnimator?) {

    fun dismiss() {
        try {
            (rootView?.parent as? ViewGroup)?.removeView(rootView)
            rootView?.visibility = View.GONE
            rootView = null
        } catch (e: Throwable) {
        }
        try {
            rotateAnimator?.cancel()
            rotateAnimator = null
        } catch (e: Throwable) {
        }
    }
}
