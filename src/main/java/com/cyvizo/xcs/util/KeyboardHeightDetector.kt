/*
 * Measures the soft keyboard on each layout pass of the root view and sends its height in dp to
 * the page by calling window.openApi.onKeyboardHeightChanged. It sends 0 when the keyboard is
 * hidden. A value is sent only when the pixel height differs from the last one recorded.
 * startListening registers the listener, and stopListening removes the one from the most recent
 * start.
 */
package com.cyvizo.xcs.util

import android.content.Context
import android.graphics.Rect
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.WebView

class KeyboardHeightDetector(
    private val rootView: View,
    private val webView: WebView,
    private val context: Context
) {
    private val TAG = KeyboardHeightDetector::class.java.simpleName
    private var previousKeyboardHeight = 0
    private var listener: ViewTreeObserver.OnGlobalLayoutListener? = null

    fun startListening() {
        listener = ViewTreeObserver.OnGlobalLayoutListener {
            try {
                // 获取窗口可见区域
                val visibleRect = Rect()
                // With root height 2400 and a visible frame from 80 to 1500, the keyboard height
                // is 2400 - 80 - 1420 = 900 px.
                rootView.getWindowVisibleDisplayFrame(visibleRect)
                
                // 获取根视图的高度
                val rootViewHeight = rootView.rootView.height
                
                // 计算可见区域高度
                val visibleHeight = visibleRect.height()
                
                // 计算键盘高度
                // 使用rootView的高度减去可见区域高度
                val keyboardHeight = rootViewHeight - visibleRect.top - visibleHeight

                // 转换为dp
                val density = context.resources.displayMetrics.density
                // An Int divided by the Float density gives a Float, so 900 px at density 2.75 is
                // sent as about 327.27.
                val keyboardHeightInDp = keyboardHeight / density

                // The keyboard counts as shown only above 15% of the height below the frame top,
                // here (2400 - 80) * 0.15 = 348. So 900 is sent as shown, while a smaller gap such
                // as a navigation bar is sent as 0.
                if (keyboardHeight != previousKeyboardHeight) {
                    // 键盘弹出或收起
                    if (keyboardHeight > (rootViewHeight - visibleRect.top) * 0.15) {
                        // 键盘弹出
                        val script = "window.openApi.onKeyboardHeightChanged($keyboardHeightInDp);"
                        webView.evaluateJavascript(script, null)
                    } else {
                        // 键盘收起
                        webView.evaluateJavascript("window.openApi.onKeyboardHeightChanged(0);", null)
                    }
                    // Stored in pixels and starting at 0, so a first layout with no keyboard sends
                    // nothing.
                    previousKeyboardHeight = keyboardHeight
                }
            } catch (e: Exception) {
                // Exceptions are logged and swallowed so the layout pass continues.
                Log.d(TAG, "==>startListening error ${e.message}")
            }
        }
        rootView.viewTreeObserver.addOnGlobalLayoutListener(listener)
    }

    fun stopListening() {
        listener?.let {
            // 在移除监听器之前，先检查 ViewTreeObserver 是否存活
            if (rootView.viewTreeObserver.isAlive) {
                // Removing from a dead observer throws, and the field is cleared either way so
                // repeat calls do nothing.
                rootView.viewTreeObserver.removeOnGlobalLayoutListener(it)
            }
            listener = null // 移除后置空引用
        }
    }
}
