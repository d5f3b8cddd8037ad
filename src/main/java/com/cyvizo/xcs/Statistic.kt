/*
 * Keeps small pieces of usage state: an in-memory page start time, plus flags for web crashes and
 * app reviews stored through SPUtil.
 */
package com.cyvizo.xcs

import android.content.Context
import android.webkit.WebView
import com.cyvizo.xcs.util.SPUtil

object Statistic {
    private var opentime: Long = 0
    var isBack = false

    fun resumePage() {
        opentime = System.currentTimeMillis()
    }

    /**
     * 秒
     */
    fun getUsedTime(): Long {
        // Whole seconds since the last resumePage, e.g. 2500 ms gives 2; without a prior call,
        // opentime is 0 and this counts from the epoch.
        return (System.currentTimeMillis() - opentime) / 1000
    }

    fun saveWebCrash(context: Context) {
        SPUtil.getInstance(context).save("web_crash", true)
    }

    /**
     * Consumes the stored crash flag once: it tells the page through
     * window.openApi.onWebTerminated, then clears the flag so a later call reports nothing.
     */
    fun reportWebCrash(context: Context, webView: WebView) {
        val isWebCrash = SPUtil.getInstance(context).getBoolean("web_crash", false)
        if (isWebCrash) {
            webView.evaluateJavascript("window.openApi.onWebTerminated()", null)
            SPUtil.getInstance(context).save("web_crash", false)
        }
    }


    fun saveAppReviewsState(context: Context) {
        SPUtil.getInstance(context).save("app_reviews_state", true)
    }

    fun getAppReviewsState(context: Context): Boolean {
        return SPUtil.getInstance(context).getBoolean("app_reviews_state", false)
    }
}
