package com.cyvizo.xcs.start

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import com.cyvizo.xcs.MainActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity

/**
 * Plays the page's part against MainActivity under Robolectric: posts bridge messages to the
 * `LinkNative` object that MainActivity registers on its WebView, lets the loopers and background
 * work run, and hands on what the app sends back to the page and the intents it starts. An activity
 * of the app is launched as Android would; an activity of another app or a permission request is
 * answered by [answer] (the user at the terminal, or a test).
 */
class PageHost(
    private val onMessage: (String) -> Unit,
    private val answer: (String) -> String = { "cancel" }
) {
    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    private val launched = mutableListOf<ActivityController<out Activity>>()
    private var lastPermissionRequest: ShadowActivity.PermissionsRequest? = null

    init {
        settle()
    }

    fun post(message: String) {
        val linkNative = shadowOf(activity.webView).getJavascriptInterface("LinkNative")
        linkNative.javaClass.getMethod("postMessage", String::class.java).invoke(linkNative, message)
        settle()
    }

    /** Runs the main looper until nothing new has come for a while (at most [maxMillis]). */
    fun settle(quietMillis: Long = 600, maxMillis: Long = 30_000) {
        val end = System.currentTimeMillis() + maxMillis
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < quietMillis) {
            shadowOf(Looper.getMainLooper()).idle()
            if (drain()) quietSince = System.currentTimeMillis() else Thread.sleep(20)
        }
    }

    private fun drain(): Boolean {
        var any = false
        while (true) {
            val script = RecordingWebView.scripts.poll() ?: break
            onMessage(pageMessage(script))
            any = true
        }
        for (each in listOf(controller) + launched) {
            val shadow = shadowOf(each.get())
            while (true) {
                val started = shadow.nextStartedActivityForResult ?: break
                onMessage("intent: ${started.intent.toUri(0)} requestCode=${started.requestCode}")
                start(each.get(), started.intent, started.requestCode)
                any = true
            }
        }
        val request = shadowOf(activity).lastRequestedPermission
        if (request != null && request !== lastPermissionRequest) {
            lastPermissionRequest = request
            onMessage("permission: ${request.requestedPermissions.joinToString()} requestCode=${request.requestCode}")
            val granted = answer("grant | deny").trim() == "grant"
            if (granted) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
            val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            activity.onRequestPermissionsResult(
                request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result }
            )
            any = true
        }
        return any
    }

    private fun start(from: Activity, intent: Intent, requestCode: Int) {
        val component = intent.component
        if (component != null && component.packageName == activity.packageName) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(component.className) as Class<Activity>
            launched.add(Robolectric.buildActivity(type, intent).setup())
        } else if (requestCode >= 0) {
            // "ok" with an optional data uri, or "cancel"
            val words = answer("ok [uri] | cancel").trim().split(" ", limit = 2)
            val data = words.getOrNull(1)?.let { Intent().setData(android.net.Uri.parse(it)) }
            val code = if (words[0] == "ok") Activity.RESULT_OK else Activity.RESULT_CANCELED
            shadowOf(from).receiveResult(intent, code, data)
        }
    }

    /** The JSON of a response or event that MainActivity evaluates, or the script itself. */
    private fun pageMessage(script: String): String {
        val call = "window.openApi.linkNativeCallBack("
        val at = script.lastIndexOf(call)
        return if (at >= 0) script.substring(at + call.length, script.lastIndexOf(')'))
        else "js: " + script.replace('\n', ' ')
    }
}
