package com.cyvizo.xcs.util

import android.webkit.CookieManager
import android.webkit.WebView

/**
 * Lets a WebView take cookies and hands it the cookies of another WebView's page.
 */
object WebViewCookieHelper {
    /**
     * Turns cookies (third-party ones too) on for [webView] and copies the cookies stored for
     * [sourceWebView]'s current page onto [webView]'s current page. Nothing is copied when either
     * has no page yet or both show the same page.
     */
    fun setWebView(webView: WebView, sourceWebView: WebView) {
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(webView, true)
        val fromUrl = sourceWebView.url ?: return
        val toUrl = webView.url ?: return
        if (fromUrl == toUrl) {
            return
        }
        val cookies = cookieManager.getCookie(fromUrl) ?: return
        cookies.split(";").map { it.trim() }.filter { it.isNotEmpty() }.forEach {
            cookieManager.setCookie(toUrl, it)
        }
        cookieManager.flush()
    }
}
