package com.cyvizo.xcs.start

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Keeps every script a WebView evaluates, in order, where Robolectric's own shadow keeps the last.
 */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }

    companion object {
        val scripts = ConcurrentLinkedQueue<String>()
    }
}
