/*
 * Runs a web-based Sign in with Apple flow inside a full-screen dialog and reports the outcome
 * through two stored callbacks. registerLoginEvent saves the callbacks. startLogin then builds a
 * toolbar, a thin progress bar and a WebView that opens the authorize page. Because that page
 * answers with form_post, the WebView client watches for the callback address, reads the rendered
 * HTML through JavaScript and pulls the id_token out of the form with Jsoup. The token, a missing
 * token, the back key and the toolbar arrow all end in dialogDismiss.
 */
package com.cyvizo.xcs.login

import android.app.Dialog
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.WindowManager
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

import com.cyvizo.xcs.R

import org.apache.commons.text.StringEscapeUtils
import org.jsoup.Jsoup

class AppleLogin : ILogin {

    private var appleDialog: Dialog? = null
    private var webView: WebView? = null

    /**
     * These start as no-op lambdas, so results are silently dropped if startLogin runs before
     * registerLoginEvent.
     */
    private var onLoginSuccess: (SuccessResult) -> Unit = {}
    private var onLoginFail: (ErrorResult) -> Unit = {}

    override fun registerLoginEvent(
        activity: AppCompatActivity,
        onLoginSuccess: (SuccessResult) -> Unit,
        onLoginFail: (ErrorResult) -> Unit
    ) {
        this.onLoginSuccess = onLoginSuccess
        this.onLoginFail = onLoginFail
    }

    override fun startLogin(activity: AppCompatActivity) {
        val dialog = Dialog(activity)
        dialog.setContentView(getContentView(activity))
        dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.BLACK))

        // The listener fires for both the down and the up event of Back. Acting only on ACTION_UP
        // reports one cancel per press, and returning true consumes the key so the dialog's own
        // back handling does not also run.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP && dialog.isShowing()) {
                onLoginFail.invoke(ErrorResult(LoginType.APPLE, 0, "login cancel"))
                dialogDismiss()
                return@setOnKeyListener true
            } else {
                return@setOnKeyListener false
            }
        }

        dialog.show()
        appleDialog = dialog
    }

    private fun getContentView(activity: AppCompatActivity): LinearLayout {
        val layout = LinearLayout(activity)
        layout.orientation = LinearLayout.VERTICAL
        val progressBar = createProgressBar(activity)
        // This is stored in the field so that dialogDismiss can destroy it. It starts loading the
        // authorize page as soon as it is created, before it is attached.
        webView = createWebView(activity, progressBar)

        layout.addView(createToolbar(activity), LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        // The height is 6 raw pixels, not dp, so the bar looks thinner on denser screens.
        layout.addView(progressBar, LinearLayout.LayoutParams.MATCH_PARENT, 6)
        layout.addView(webView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)

        return layout
    }

    private fun createProgressBar(activity: AppCompatActivity): ProgressBar {
        val progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)
        progressBar.progressDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        return progressBar
    }

    private fun createWebView(activity: AppCompatActivity, progressBar: ProgressBar): WebView {
        val webView = WebView(activity)
        setWebView(webView, progressBar)
        return webView
    }

    private fun createToolbar(activity: AppCompatActivity): Toolbar {
        val toolbar = Toolbar(activity)
        val iconBack = ContextCompat.getDrawable(activity, R.drawable.icon_back)
        toolbar.navigationIcon = iconBack //设置导航图标
        toolbar.setNavigationOnClickListener {
            onLoginFail.invoke(ErrorResult(LoginType.APPLE, 0, "login cancel"))
            dialogDismiss()
        }

        return toolbar
    }

    private fun setWebView(webView: WebView, progressBar: ProgressBar) {
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        webView.webChromeClient = getWebChromeClient(progressBar)
        webView.webViewClient = getSignAppleWebClient()
        webView.settings.javaScriptEnabled = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.loadUrl(getAppleUrl())
    }

    private fun getAppleUrl(): String {
        // apple登录地址
        val appleLoginUrl = "https://appleid.apple.com/auth/authorize"
        // 授权后跳转地址
        val appleCallbackUrl = "https://auth.vendor.example/v1/oauth/apple/callback"
        // apple登录客户端id
        val clientId = "auth.vendor.example"
        // Uri.Builder percent-encodes each value, so "code id_token" is sent as code%20id_token.
        // With form_post, the code and id_token are POSTed to the callback rather than placed in
        // the URL, which is why the client below reads them from the page.
        val url = Uri.parse(appleLoginUrl).buildUpon()
            .appendQueryParameter("response_type", "code id_token")
            .appendQueryParameter("client_id", clientId)
            .appendQueryParameter("redirect_uri", appleCallbackUrl)
            .appendQueryParameter("scope", "name email")
            .appendQueryParameter("response_mode", "form_post")
            .build().toString()

        return url
    }

    private fun getWebChromeClient(progressBar: ProgressBar): WebChromeClient {
        return object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                progressBar.progress = newProgress
                // For example, at 45 the bar is visible and 45% full; it is hidden once a page
                // reports 100.
                if (newProgress == 100) {
                    progressBar.visibility = ProgressBar.GONE;
                } else {
                    progressBar.visibility = ProgressBar.VISIBLE;
                }
            }
        }
    }

    private fun getSignAppleWebClient(): WebViewClient {
        return object : WebViewClient() {

            /**
             * This only observes requests and always returns the default result, so pages load
             * normally.
             */
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                // A null request gives the text "null", which never matches the callback address.
                val url = request?.url.toString()
                // 授权后跳转地址
                val appleCallbackUrl = "https://auth.vendor.example/v1/oauth/apple/callback"
                // This is a substring match, so a URL that merely contains the callback address,
                // for example with a query string, also triggers the read.
                if (url.contains(appleCallbackUrl)) {
                    // 返回为了post传值，生成的一个html form表单页面，这里js拦截表单提交的值
                    view?.post {
                        view.evaluateJavascript("document.getElementsByTagName('html')[0].innerHTML") {
                            // 解码html内容
                            val html = StringEscapeUtils.unescapeEcmaScript(it)
                            // html解析
                            val doc = Jsoup.parse(html)
                            // 获取code值
                            val code = doc?.select("form")?.select("input[name=code]")?.attr("value")
                            // 获取id_token
                            val id_token = doc?.select("form")?.select("input[name=id_token]")?.attr("value")

                            // 数据处理
                            handleData(id_token)
                        }
                    }
                }
                return super.shouldInterceptRequest(view, request)
            }

            /**
             * 数据处理
             */
            private fun handleData(id_token: String?) {
                //如果id_token为空就认为是获取失败了
                if (id_token.isNullOrEmpty()) {
                    // Code -1 marks a failure, as opposed to the 0 used by the cancel paths.
                    onLoginFail.invoke(ErrorResult(type = LoginType.APPLE, errorCode = -1, errorMessage = "token not returned"))
                } else {
                    onLoginSuccess.invoke(
                        SuccessResult(type = LoginType.APPLE, cid = "auth.vendor.example", token = id_token)
                    )
                }
                dialogDismiss()
            }
        }
    }

    /**
     * The null checks let this run even if startLogin never did. The WebView is destroyed and
     * detached from its layout before the dialog is dismissed.
     */
    fun dialogDismiss() {
        webView?.apply {
            destroy()
            val parent = parent
            if (parent is ViewGroup) {
                parent.removeView(this)
            }
        }
        appleDialog?.dismiss()
    }

}
