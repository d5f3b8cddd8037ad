/*
 * Shows whether a localhost WebSocket service on USB_WS_PORT is reachable by switching the given
 * WebView between a usable and a locked state. Creating an instance opens the socket at once,
 * because the ws field initializer runs in the constructor; webSocketListener has to be declared
 * above it so that it is already set when that initializer runs. Socket callbacks only post UI
 * work to the WebView's thread. A successful open unlocks the view and resets the retry count. A
 * failure whose Throwable has no message locks it, and every failure schedules a new socket that
 * reuses the same listener.
 */
package com.cyvizo.xcs.usb

import android.content.Context
import android.webkit.WebView
import android.widget.Toast
import com.cyvizo.xcs.BuildConfig
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class XCSAdbClient private constructor(private val webView: WebView) {

    private var TAG = "XCSUsbClient "
    private var reconnectAttempt = 0
    private val maxReconnectAttempts = 1800
    private val reconnectDelay = 2000L
    private var client = OkHttpClient()
    private var request = Request.Builder().url("ws://localhost:$USB_WS_PORT").build()
    private var webSocketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            System.out.println("${TAG}WebSocket opened")
            // The reconnect budget starts again after each successful open.
            reconnectAttempt = 0
            handleUsbConnected()
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            System.out.println("${TAG}onMessage: $text")
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            System.out.println("${TAG}onFailure: ${t.message}")
            if (t.message == null) {
                handleUsbDisconnected()
            }

            // Retries every 2000 ms, up to 1800 times in a row (about one hour); each onOpen
            // starts the count again.
            if (reconnectAttempt < maxReconnectAttempts) {
                reconnectAttempt++
                webView.postDelayed({
                    System.out.println("${TAG}Attempting to reconnect $reconnectAttempt")
                    // The new socket replaces ws; the socket that failed is not used again.
                    ws = client.newWebSocket(request, this)
                }, reconnectDelay)
            } else {
                System.out.println("${TAG}Max reconnect attempts reached")
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            System.out.println("${TAG}onClosed: $reason")
        }
    }
    private var ws: WebSocket = client.newWebSocket(request, webSocketListener)

    companion object {

        // Connects only in debug builds, and only when the "usb-debug" preference is true. The
        // flag is cleared first, so each setting of the flag gives one connection; a later call
        // does nothing until it is set again.
        fun register(context: Context, webView: WebView) {
            val sp = context.getSharedPreferences("test", 0)
            if (BuildConfig.DEBUG && sp.getBoolean("usb-debug", false)) {
                sp.edit().putBoolean("usb-debug", false).apply()
                // The instance is not stored; it is reached only through the socket and callbacks
                // that capture it.
                XCSAdbClient(webView)
            }
        }
    }

    private fun handleUsbConnected() {
        webView.post {
            webView.settings.javaScriptEnabled = true
            webView.alpha = 1f
            // Removes the touch-blocking listener that handleUsbDisconnected installs.
            webView.setOnTouchListener(null)
            Toast.makeText(webView.context, "XCS USB服务开启成功", Toast.LENGTH_LONG).show()
        }
    }

    private fun handleUsbDisconnected() {
        webView.post {
            webView.settings.javaScriptEnabled = false
            webView.alpha = 0.5f
            // Local to this post, so each disconnect starts with a new throttle flag.
            var hasShowToast = false
            webView.setOnTouchListener { _, _ ->
                if (!hasShowToast) {
                    hasShowToast = true
                    webView.postDelayed({
                        hasShowToast = false
                    }, 5000)
                    Toast.makeText(webView.context, "请连接USB，开启XCS USB服务后方可操作", Toast.LENGTH_LONG).show()
                }
                // Returning true consumes every touch, so the page gets no input while the service
                // is down.
                true
            }
            Toast.makeText(webView.context, "XCS USB服务断开", Toast.LENGTH_LONG).show()
        }
    }
}
