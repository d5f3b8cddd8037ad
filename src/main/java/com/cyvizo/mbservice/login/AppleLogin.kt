/*
 * Runs Sign in with Apple inside a full-screen dialog that holds a toolbar, a thin progress bar
 * and a WebView, which loads the authorization page. When the WebView requests the callback
 * redirect URI, the page HTML is read back through JavaScript, and Jsoup pulls the id_token value
 * out of its form. A non-empty token goes to the success callback and an empty one to the failure
 * callback. The back key and the toolbar's back icon report cancellation instead. Each of these
 * outcomes ends in dialogDismiss, and registerLoginEvent must run before startLogin or the results
 * reach only the default no-op lambdas.
 */
package com.cyvizo.mbservice.login

import android.app.Dialog
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toolbar

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.cyvizo.mbservice.R

import org.apache.commons.text.StringEscapeUtils
import org.jsoup.Jsoup

/**
 * <p>苹果登录</p>
 */
class AppleLogin : ILogin {
    /**
     * No-op defaults, replaced by registerLoginEvent; results produced before that call are
     * silently dropped.
     */
    private var onLoginSuccess: (SuccessResult) -> Unit = {}
    private var onLoginFail: (ErrorResult) -> Unit = {}
    /**
     * Kept as fields so dialogDismiss can tear both down; each startLogin call overwrites them.
     */
    private var appleDialog: Dialog? = null
    private var webView: WebView? = null

    override fun registerLoginEvent(onLoginSuccess: (SuccessResult) -> Unit, onLoginFail: (ErrorResult) -> Unit) {
        this.onLoginSuccess = onLoginSuccess
        this.onLoginFail = onLoginFail
    }

    override fun startLogin(activity: AppCompatActivity) {
        appleDialog = Dialog(activity).apply {
            setContentView(getContentView(activity))
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            window?.setBackgroundDrawable(ColorDrawable(Color.BLACK))
            // Acting only on ACTION_UP gives one cancel per press; the DOWN event and other keys
            // return false so the dialog handles them normally.
            setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP && isShowing) {
                    // Cancellation uses code 0, as the toolbar path does, while a missing token
                    // uses -1.
                    onLoginFail.invoke(ErrorResult(LoginType.APPLE, 0, "login cancel"))
                    dialogDismiss()
                    return@setOnKeyListener true
                }
                return@setOnKeyListener false
            }
            show()
        }
    }

    /**
     * The WebView is added last with MATCH_PARENT height, so in the vertical layout it fills the
     * space left below the toolbar and the progress bar.
     */
    private fun getContentView(activity: AppCompatActivity): LinearLayout {
        val container = LinearLayout(activity)
        container.orientation = LinearLayout.VERTICAL
        val progressBar = createProgressBar(activity)
        webView = createWebView(activity, progressBar)
        container.addView(createToolbar(activity), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Height 6 is in raw pixels, since LayoutParams sizes are pixel values.
        container.addView(progressBar, ViewGroup.LayoutParams.MATCH_PARENT, 6)
        container.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return container
    }

    private fun createProgressBar(activity: AppCompatActivity): ProgressBar {
        // The horizontal style gives a 0–100 bar fed by onProgressChanged, tinted white to show
        // against the black dialog background.
        val style = android.R.attr.progressBarStyleHorizontal
        return ProgressBar(activity, null, style).apply {
            progressDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        }
    }

    private fun createWebView(activity: AppCompatActivity, progressBar: ProgressBar): WebView {
        return WebView(activity).apply { setWebView(this, progressBar) }
    }

    private fun createToolbar(activity: AppCompatActivity): Toolbar {
        return Toolbar(activity).apply {
            navigationIcon = ContextCompat.getDrawable(activity, R.drawable.icon_back)
            setNavigationOnClickListener {
                onLoginFail.invoke(ErrorResult(LoginType.APPLE, 0, "login cancel"))
                dialogDismiss()
            }
        }
    }

    /**
     * JavaScript must be on for the page itself and for the evaluateJavascript read-back; loading
     * starts here, before the dialog is shown.
     */
    private fun setWebView(webView: WebView, progressBar: ProgressBar) {
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        webView.webChromeClient = getWebChromeClient(progressBar)
        webView.webViewClient = getSignAppleWebClient()
        webView.settings.javaScriptEnabled = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.loadUrl(getAppleUrl())
    }

    /**
     * form_post makes the authorization result arrive as a POST to the redirect URI, and the
     * callback handler later reads it from form inputs in the page.
     */
    private fun getAppleUrl(): String {
        return Uri.parse("https://appleid.apple.com/auth/authorize").buildUpon()
            .appendQueryParameter("response_type", "code id_token")
            .appendQueryParameter("client_id", "passport-api.service.example")
            .appendQueryParameter("redirect_uri", "https://passport-api.service.example/v1/oauth/apple/callback")
            .appendQueryParameter("scope", "name email")
            .appendQueryParameter("response_mode", "form_post")
            .build()
            .toString()
    }

    private fun getWebChromeClient(progressBar: ProgressBar): WebChromeClient {
        return object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                progressBar.progress = newProgress
                // The bar hides at 100 and shows again as soon as a later load reports less.
                progressBar.visibility = if (newProgress == 100) View.GONE else View.VISIBLE
            }
        }
    }

    private fun getSignAppleWebClient(): WebViewClient {
        return object : WebViewClient() {
            /**
             * Only observes traffic: it matches each request against the redirect URI, then
             * returns super's response so the request still loads.
             */
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                if (request?.url.toString().contains("https://passport-api.service.example/v1/oauth/apple/callback") && view != null) {
                    // shouldInterceptRequest is not called on the UI thread, so posting moves
                    // evaluateJavascript onto the view's thread.
                    view.post {
                        view.evaluateJavascript("document.getElementsByTagName('html')[0].innerHTML") {
                            var code: String?
                            var token: String?
                            val html = StringEscapeUtils.unescapeEcmaScript(it)
                            val doc = Jsoup.parse(html)
                            code = doc?.select("form")?.select("input[name=code]")?.attr("value")
                            // attr returns an empty string when no matching input exists, which
                            // handleData treats as a failure.
                            token = doc?.select("form")?.select("input[name=id_token]")?.attr("value")
                            handleData(token)
                        }
                    }
                }
                return super.shouldInterceptRequest(view, request)
            }

            /**
             * A null or empty token gives failure code -1. Otherwise the success result carries
             * the fixed client identifier and the token. The dialog is closed in both cases.
             */
            private fun handleData(token: String?) {
                if (token.isNullOrEmpty()) {
                    onLoginFail.invoke(ErrorResult(LoginType.APPLE, -1, "token not returned"))
                } else {
                    onLoginSuccess.invoke(SuccessResult(LoginType.APPLE, "passport-api.service.example", token))
                }
                dialogDismiss()
            }
        }
    }

    /**
     * The null checks let this run even when startLogin never created the dialog or the WebView.
     */
    internal fun dialogDismiss() {
        webView?.let { webView ->
            webView.destroy()
            (webView.parent as? ViewGroup)?.removeView(webView)
        }
        appleDialog?.dismiss()
    }
}
