package com.cyvizo.xcs.start

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import org.robolectric.Shadows.shadowOf
import java.security.MessageDigest

/**
 * What the page and its WebView do on their own, where the terminal plays the page: the lines of
 * the start that call the WebView's client, its WebChrome client, its download listener and the
 * app's JavaScript interfaces, for the WebView shown (the in-app page's while it is there).
 */
class PageEvents(private val host: PageHost, private val onMessage: (String) -> Unit) {

    fun act(command: String, argument: String?, dialog: Dialog?): Boolean {
        val view = host.shownWebView()
        val client = shadowOf(view).webViewClient
        val chrome = shadowOf(view).webChromeClient
        when (command) {
            // js <interface>.<method> [argument]
            "js" -> {
                val (target, value) = argument.orEmpty().split(" ", limit = 2).let { it[0] to it.getOrNull(1) }
                host.call(view, target.substringBefore('.'), target.substringAfter('.', ""), value)
            }
            "fetch" -> {
                val response = client.shouldInterceptRequest(view, Request(resolve(view.url, argument.orEmpty())))
                val bytes = response?.data?.use { it.readBytes() } ?: ByteArray(0)
                onMessage(if (response == null) "fetched: not intercepted" else "fetched: ${response.mimeType} ${bytes.size} ${md5(bytes)}")
            }
            // the end of a load: the page's url as the WebView has it
            "loaded" -> {
                client.onPageStarted(view, view.url, null)
                client.onPageFinished(view, view.url)
            }
            "crash" -> shadowOf(host.activity.webView).webViewClient.onRenderProcessGone(host.activity.webView, object : RenderProcessGoneDetail() {
                override fun didCrash() = true
                override fun rendererPriorityAtExit() = WebView.RENDERER_PRIORITY_BOUND
            })
            // the page follows a link: the WebView loads it unless the client takes it
            "link" -> if (!client.shouldOverrideUrlLoading(view, Request(argument.orEmpty()))) view.loadUrl(argument.orEmpty())
            "window" -> openWindow(view, chrome, argument.orEmpty())
            // the page's file input asks for files of the accept types given
            "choose" -> chrome?.onShowFileChooser(view, ValueCallback<Array<Uri>> { uris ->
                onMessage("chosen: " + (uris?.joinToString(" ") ?: "none"))
            }, Chooser(argument.orEmpty().split(",").map { it.trim() }.toTypedArray()))
            "item" -> {
                val list = (dialog as? AlertDialog)?.listView ?: (dialog as? android.app.AlertDialog)?.listView
                if (list == null) System.err.println("no list shown") else pick(list, argument!!.trim().toInt())
            }
            "download" -> shadowOf(view).downloadListener?.onDownloadStart(argument, "Mozilla/5.0", "", "application/octet-stream", 0)
                ?: System.err.println("no download listener")
            "ask-camera" -> (chrome ?: WebChromeClient()).onPermissionRequest(CameraRequest(view.url))
            "fullscreen" -> if (argument == "end") chrome?.onHideCustomView() else {
                chrome?.onShowCustomView(View(host.top()), WebChromeClient.CustomViewCallback { })
            }
            "error" -> client.onReceivedError(view, Request(view.url.orEmpty()), object : WebResourceError() {
                override fun getErrorCode() = -2
                override fun getDescription() = "net::ERR_INTERNET_DISCONNECTED"
            })
            "title" -> chrome?.onReceivedTitle(view, argument.orEmpty())
            else -> return false
        }
        return true
    }

    /**
     * The page opens a new window: the app is asked for a WebView through the message's transport,
     * and once it sends the message back the url goes to that WebView, as its first load.
     */
    private fun openWindow(view: WebView, chrome: WebChromeClient?, url: String) {
        val handler = Handler(Looper.getMainLooper()) { message ->
            val child = (message.obj as WebView.WebViewTransport).webView
            if (child != null && !shadowOf(child).webViewClient.shouldOverrideUrlLoading(child, Request(url))) child.loadUrl(url)
            true
        }
        chrome?.onCreateWindow(view, false, true, handler.obtainMessage(0, view.WebViewTransport()))
    }

    private fun pick(list: ListView, position: Int) {
        list.performItemClick(list.getChildAt(position - list.firstVisiblePosition), position, list.adapter.getItemId(position))
    }

    /** A request of the page's main frame, as the user's gesture would make it. */
    private class Request(private val url: String) : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private class Chooser(private val types: Array<String>) : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = types
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
    }

    /** The page asks for the camera; the app's answer is printed. */
    private inner class CameraRequest(private val url: String?) : PermissionRequest() {
        override fun getOrigin(): Uri = Uri.parse(url.orEmpty())
        override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
        override fun grant(resources: Array<String>) = onMessage("page permission: granted ${resources.joinToString()}")
        override fun deny() = onMessage("page permission: denied")
    }

    private companion object {
        /** [url] resolved against the page's [base], as the WebView resolves a url in the page. */
        fun resolve(base: String?, url: String): String {
            val page = Uri.parse(base.orEmpty())
            return when {
                Regex("^[a-zA-Z][a-zA-Z0-9+.-]*:").containsMatchIn(url) || base == null -> url
                url.startsWith("//") -> "${page.scheme}:$url"
                url.startsWith("/") -> "${page.scheme}://${page.encodedAuthority.orEmpty()}$url"
                else -> base.substringBeforeLast('/') + "/" + url
            }
        }

        fun md5(bytes: ByteArray) = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
