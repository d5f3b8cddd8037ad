/*
 * Hands deep-link data from incoming intents to the page's JavaScript and decides which WebView
 * URLs are passed out of the app. onHandlerSchema reads the "data" query parameter from
 * xcsapp-scheme intents. Until notifyInitFinish runs, it queues each value in handlerList, and
 * notifyInitFinish later sends the queue through realHandlerSchemaFirst. After that, onCreate
 * deliveries call setOpenDataFromOutside and later ones call callOpenDataHandle, each posted to
 * the WebView. handlerWebViewSchema lets http(s) and whitelisted URLs load in place and sends
 * others to IntentUtil.openBrowser.
 */
package com.cyvizo.xcs.util.schema

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import android.webkit.WebView
import com.cyvizo.xcs.util.IntentUtil
import org.json.JSONObject

object SchemaHelper {
    /**
     * Shared flag that decides whether incoming data is queued or sent straight to the page; only
     * notifyInitFinish sets it.
     */
    private var isFinishInit = false
    private val whiteSchemaStartWithList = mutableListOf("file:///")

    fun notifyInitFinish(webView: WebView?) {
        isFinishInit = true
        if (handlerList.isNotEmpty()) {
            // Queued values are sent in arrival order; with a null webView nothing is posted, yet
            // the list is still cleared, so those values are lost.
            for (item in handlerList) {
                realHandlerSchemaFirst(item, webView)
            }
            handlerList.clear()
        }
    }

    /**
     * Returns true only when the URL was handed to another app, so the WebView should not load it
     * itself.
     */
    fun handlerWebViewSchema(url: String?, context: Activity?): Boolean {
        if (TextUtils.isEmpty(url)) {
            return false
        }
        try {
            val uri = Uri.parse(url)
            if (uri.scheme != null && uri.scheme!!.startsWith("http")) {
                //exit when http or https
                return false
            }

            for (item in whiteSchemaStartWithList) {
                if (url?.startsWith(item) == true) {
                    //白名单 退出
                    return false
                }
            }

            // With a null context nothing is opened, but the method still returns true.
            context?.let {
                //拉起其他APP
                IntentUtil.openBrowser(it, url ?: "")
            }

            return true
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        return false
    }

    private val handlerList by lazy {
        ArrayList<String>()
    }

    fun onHandlerSchema(intent: Intent?, webView: WebView?, from: String) {
        if (intent == null) {
            return
        }
        val uri = intent.data ?: return
        // Missing "data" becomes an empty string, which is still queued or sent.
        if (uri.scheme == "xcsapp") {
            val data = uri.getQueryParameter("data") ?: ""
            Log.e("mblock", "onHandlerSchema is invoke , from is $from , data is $data")
            if (!isFinishInit) {
                handlerList.add(data)
            } else if (from == "onCreate") {
                // 初次进入
                realHandlerSchemaFirst(data, webView)
            } else {
                // 再次进入  直接执行逻辑
                realHandlerSchema(data, webView)
            }
        }
    }

    private fun realHandlerSchemaFirst(data: String, webView: WebView?) {
        Log.e("mblock", "realHandlerSchema is invoke , data is $data")
        webView?.post {
            // JSONObject.quote turns data into a quoted, escaped JS string literal; optional
            // chaining skips the call if the page has not defined the API.
            webView.evaluateJavascript(
                "window.MeApi?.openFile?.setOpenDataFromOutside(${JSONObject.quote(data)});",
                null
            )
        }
    }

    private fun realHandlerSchema(data: String, webView: WebView?) {
        Log.e("mblock", "realHandlerSchema is invoke , data is $data")
        webView?.post {
            webView.evaluateJavascript(
                "window.MeApi?.openFile?.callOpenDataHandle(${JSONObject.quote(data)});",
                null
            )
        }
    }
}
