package com.cyvizo.xcs.usb

import android.os.Looper
import android.view.MotionEvent
import com.cyvizo.xcs.rpc.NativePage
import com.cyvizo.xcs.start.RecordingWebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.time.Duration
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class XCSAdbClientTest {
    /** The desktop side of the USB link: a WebSocket server on the forwarded loopback port. */
    private val server = ServerSocket(USB_WS_PORT, 5, InetAddress.getByName("127.0.0.1"))
    private val links = LinkedBlockingQueue<Socket>()

    init {
        thread(isDaemon = true) {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                val head = socket.getInputStream().bufferedReader().let { r -> generateSequence { r.readLine() }.takeWhile { it.isNotEmpty() }.toList() }
                val key = head.first { it.startsWith("Sec-WebSocket-Key:", true) }.substringAfter(':').trim()
                val accept = Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray())
                )
                socket.getOutputStream().write(
                    "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n".toByteArray()
                )
                links.add(socket)
            }
        }
    }

    @After
    fun stop() = server.close()

    @Test
    fun theUsbLinkConnectsBlocksTheWebViewWhenLostAndReconnects() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("test", 0)
        prefs.edit().putBoolean("usb-debug", true).commit()
        val page = NativePage()
        val webView = page.activity.webView

        val link = links.poll(20, TimeUnit.SECONDS)!!
        page.waitFor("the connected toast") { ShadowToast.getTextOfLatestToast()?.takeIf { it == "XCS USB服务开启成功" } }
        assertFalse(prefs.getBoolean("usb-debug", true))

        // the cable is pulled
        link.close()
        page.waitFor("the blocked WebView") { (webView.alpha == 0.5f).takeIf { it } }
        assertFalse(webView.settings.javaScriptEnabled)
        assertTrue(shadowOf(webView).onTouchListener.onTouch(webView, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0)))

        // the next try, two seconds on, finds the desktop again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        links.poll(20, TimeUnit.SECONDS)!!
        page.waitFor("the unblocked WebView") { (webView.alpha == 1f).takeIf { it } }
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals(null, shadowOf(webView).onTouchListener)
    }
}
