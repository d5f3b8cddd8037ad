/*
 * Singleton that sends named events with data to the page loaded in a WebView. Each event is
 * wrapped in an MBEvent tagged "xcsSensorsTrack" and serialized with Gson inside a WebResult of
 * type "event". The resulting JSON is posted to every frame and passed to
 * window.openApi.linkNativeCallBack. setWebView must run before any send, because webView is
 * lateinit and reading it unset throws.
 */
package com.cyvizo.xcs.events

import android.webkit.WebView
import com.google.gson.Gson
import com.cyvizo.mbmiddleware.MBEvent
import com.cyvizo.mbmiddleware.WebResult
import kotlin.LazyThreadSafetyMode

class SensorsTrack private constructor(){
    private lateinit var webView: WebView

    /** 配置 [WebView] 实例 */
    fun setWebView(v: WebView) {
        this.webView = v
    }

    fun send(eventName: String, data: Any?) {
        send(MBEvent("xcsSensorsTrack", eventName, data))
    }

    private fun send(event: MBEvent) {
        // The JSON is inserted into the script as an object literal, not as a quoted string.
        val resultString = Gson().toJson(WebResult(type = "event", data = event))
        // post queues the script onto the view's UI thread, where evaluateJavascript must run, so
        // send can be called from other threads.
        webView.post {
            webView.evaluateJavascript("""
        for (let i = 0; i < window.frames.length; i++) {
        const iframeWindow = window.frames[i];
        iframeWindow.postMessage({ 'from': 'app', 'resultData': $resultString }, '*');
        }
        window.openApi.linkNativeCallBack($resultString)""".trimIndent(), null)
        }
    }

    companion object {
        /**
         * Created once, on first access, under a lock.
         */
        val instance by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { SensorsTrack() }
    }
}
