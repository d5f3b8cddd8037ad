package com.cyvizo.xcs.start

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Keeps every script a WebView evaluates, in order, with the WebView and the callback that waits
 * for the page's value, where Robolectric's own shadow keeps the last, and each page it loads. A
 * `javascript:` url is run as a script: as on a device, it doesn't change the WebView's url.
 */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @field:RealObject
    private lateinit var view: WebView

    /** A script, or with [load] a page that the WebView loads. */
    class Script(val text: String, val view: WebView, val callback: ValueCallback<String>?, val load: Boolean = false)

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(Script(script, view, callback))
        super.evaluateJavascript(script, callback)
    }

    @Implementation
    override fun loadUrl(url: String, additionalHttpHeaders: Map<String, String>?) {
        if (url.startsWith("javascript:")) scripts.add(Script(url.removePrefix("javascript:"), view, null))
        else {
            scripts.add(Script(url, view, null, load = true))
            super.loadUrl(url, additionalHttpHeaders)
        }
    }

    companion object {
        val scripts = ConcurrentLinkedQueue<Script>()
    }
}
