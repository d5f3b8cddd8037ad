package com.cyvizo.xcs.start

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.content.pm.ActivityInfo
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import android.provider.MediaStore
import com.cyvizo.xcs.MainActivity
import com.cyvizo.xcs.ShareFileActivity
import com.cyvizo.xcs.camera.CameraEntryFragment
import com.cyvizo.xcs.camera.CameraFragment
import com.cyvizo.xcs.camera.CorrectHelper
import com.cyvizo.xcs.fragment.WebViewFragment
import com.cyvizo.xcs.second_calibrate.video_record.fragment.VideoRecordFragment
import com.cyvizo.xcs.database.AppDatabase
import com.cyvizo.xcs.util.FilePathUtil
import com.google.gson.JsonParser
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.time.Duration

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
    /** The main looper's clock follows the real one (the start), rather than standing still. */
    var realTime = false

    /** How long a bridge message waits for its answer; the start, whose looper runs between lines, waits for none. */
    var answerMillis = 10_000L

    /** The main page's value (JSON) of a script that MainActivity evaluates with a callback; none comes without it. */
    var pageValue: ((String) -> String)? = null

    init {
        // as on a device: an unreadable image decodes to null, there is external storage, and each
        // run opens its own database
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        ShadowEnvironment.addExternalDir("emulated/0")
        RecordingWebView.scripts.clear()
        SoftKeyboard.height = 0
        val database = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (database.get(null) as AppDatabase?)?.close()
        database.set(null, null)
        // FileProvider keeps the roots it read, and each test has its own files folder
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    private val launched = mutableListOf<ActivityController<out Activity>>()
    /** The app's activities started for a result, with the activity that waits for it. */
    private val waiting = mutableMapOf<Activity, Activity>()
    private val finished = mutableSetOf<Activity>()
    private var clockAt = System.currentTimeMillis()
    /** The orientation that the screen shown asked for, printed when it asks for another. */
    private var lastOrientation = orientation(activity.requestedOrientation)
    /** The page's own doings in its WebView, and the user's and the system's on the phone. */
    private val page = PageEvents(this, onMessage)
    internal val phone = PhoneEvents(this, onMessage)

    init {
        settle()
    }

    /**
     * The page reports that it has loaded, as the real page does once it runs, and gives the app
     * its texts: the language files that LanguageUtil reads (English here), then its language.
     */
    fun pageLoaded() {
        val linkNative = shadowOf(activity.webView).getJavascriptInterface("LinkNative")
        linkNative.javaClass.getMethod("mainWindowLoaded").invoke(linkNative)
        val texts = PageHost::class.java.getResourceAsStream("language_en.json")!!.use { it.readBytes() }
        val folder = File(FilePathUtil.getAppLanguageJsonPath()).apply { mkdirs() }
        for (name in listOf("language.json", "language_en.json")) File(folder, name).writeBytes(texts)
        post("""{"id":0,"client":"web","service":"xnative","method":"updateLanguageType","params":["en"]}""")
    }

    /** Posts [message] and lets the app work until it answers the message's id (or [answerMillis] pass). */
    fun post(message: String) = call(activity.webView, "LinkNative", "postMessage", message)

    /**
     * Calls [method] of the JavaScript interface [name] that the app added to [view], with
     * [argument] (none when null), as the page's script does; a value it returns is printed
     * `returned: <value>`. A bridge message's answer is waited for as [post] does.
     */
    fun call(view: WebView, name: String, method: String, argument: String?) {
        val bridge = shadowOf(view).getJavascriptInterface(name)
        val found = bridge?.javaClass?.methods?.firstOrNull {
            it.name == method && it.isAnnotationPresent(JavascriptInterface::class.java) && it.parameterCount == (if (argument == null) 0 else 1)
        } ?: return onMessage("no such method: $name.$method")
        val id = argument?.let { runCatching { JsonParser.parseString(it).asJsonObject["id"].asInt }.getOrNull() }
        answered = false
        awaitedId = id
        val value = found.invoke(bridge, *listOfNotNull(argument).toTypedArray())
        if (found.returnType != Void.TYPE) onMessage("returned: $value")
        settle(waitMillis = if (id == null) 0 else answerMillis)
    }

    private var awaitedId: Int? = null
    private var answered = false

    /**
     * Runs the main looper until nothing new has come for [quietMillis] and the awaited answer
     * has come (or [waitMillis] have passed), at most [maxMillis].
     */
    fun settle(quietMillis: Long = 600, maxMillis: Long = 30_000, waitMillis: Long = 0) {
        val start = System.currentTimeMillis()
        var quietSince = start
        while (System.currentTimeMillis() - quietSince < quietMillis ||
            (!answered && System.currentTimeMillis() - start < waitMillis)
        ) {
            if (tick()) quietSince = System.currentTimeMillis() else Thread.sleep(20)
            if (System.currentTimeMillis() - start > maxMillis) break
        }
    }

    /** Runs the main looper's work that is due and hands on what came; whether anything came. */
    fun tick(): Boolean {
        if (realTime) {
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clockAt))
            clockAt = now
        } else {
            shadowOf(Looper.getMainLooper()).idle()
        }
        return drain()
    }

    /** Lets the app run until [find] gives a value, at most [maxMillis]; else fails with [missing]. */
    fun <T> waitFor(maxMillis: Long, missing: () -> String, find: () -> T?): T {
        val end = System.currentTimeMillis() + maxMillis
        while (System.currentTimeMillis() < end) {
            find()?.let { return it }
            settle(quietMillis = 100, maxMillis = 300)
        }
        return find() ?: throw AssertionError(missing())
    }

    private fun drain(): Boolean {
        var any = false
        while (true) {
            val script = RecordingWebView.scripts.poll() ?: break
            val message = if (script.load) "load: ${script.text}" else pageMessage(script.text)
            if (awaitedId != null && message.contains("\"type\":\"response\"") && message.contains("\"id\":$awaitedId,")) answered = true
            // the main page's lines as they are; those of the in-app page (WebViewFragment) marked
            onMessage(if (script.view == activity.webView) message else "in-app $message")
            if (script.callback != null && script.view == activity.webView) pageValue?.let { script.callback.onReceiveValue(it("the page's value, JSON").trim()) }
            any = true
        }
        // Robolectric keeps one record of the activities started, whichever activity started them:
        // the app's screen on top is the one that asked
        while (true) {
            val started = shadowOf(activity).nextStartedActivityForResult ?: break
            if (started.intent.action == REQUEST_PERMISSIONS) {
                askPermissions(top(), started.intent, started.requestCode)
            } else {
                val output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)
                onMessage("intent: ${describe(started.intent)}" + (output?.let { " output=$it" } ?: "") +
                    " requestCode=${started.requestCode}")
                start(top(), started.intent, started.requestCode)
            }
            any = true
        }
        // an activity of the app that finishes hands its result to the one that started it for one
        for (each in listOf(controller) + launched) {
            val done = each.get()
            if (done.isFinishing && finished.add(done)) {
                val result = shadowOf(done)
                onMessage("finished: ${done.javaClass.simpleName} resultCode=${result.resultCode}")
                waiting.remove(done)?.let { shadowOf(it).receiveResult(done.intent, result.resultCode, result.resultIntent) }
                any = true
            }
        }
        // as Android does when the app moves its task to the back: it leaves the screen as for home
        if (shadowOf(activity).isTaskMovedToBack && phone.away == null) phone.leave(null, stop = true)
        val orientation = orientation(top().requestedOrientation)
        if (orientation != lastOrientation) {
            lastOrientation = orientation
            onMessage("orientation: $orientation")
            any = true
        }
        return any
    }

    /** The permission dialog: the user's answer goes back as the system's permission controller sends it. */
    private fun askPermissions(from: Activity, intent: Intent, requestCode: Int) {
        val names = intent.getStringArrayExtra(PERMISSION_NAMES).orEmpty()
        onMessage("permission: ${names.joinToString()} requestCode=$requestCode")
        val granted = answer("grant | deny").trim() == "grant"
        if (granted) shadowOf(activity.application).grantPermissions(*names)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val data = Intent().putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, IntArray(names.size) { result })
        shadowOf(from).receiveResult(intent, Activity.RESULT_OK, data)
    }

    private fun start(from: Activity, intent: Intent, requestCode: Int) {
        val component = intent.component
        if (component != null && component.className == MainActivity::class.java.name) {
            // singleTask: the running MainActivity gets the intent
            controller.newIntent(intent)
        } else if (component != null && component.packageName == activity.packageName &&
            component.className.startsWith("com.cyvizo.")
        ) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(component.className) as Class<Activity>
            val started = Robolectric.buildActivity(type, intent).setup()
            launched.add(started)
            if (requestCode >= 0) waiting[started.get()] = from
        } else if (requestCode >= 0) {
            // "ok" with an optional data uri, or "cancel"
            val words = answer("ok [uri] | cancel").trim().split(" ", limit = 2)
            val data = words.getOrNull(1)?.let { Intent().setData(android.net.Uri.parse(it)) }
            val code = if (words[0] == "ok") Activity.RESULT_OK else Activity.RESULT_CANCELED
            shadowOf(from).receiveResult(intent, code, data)
        }
    }

    /**
     * What the user does on the app's screen shown now, where the terminal can't touch it:
     * `back`; `click <view id name>` (in the dialog shown, else in the screen); `shot <file>`, the
     * file handed in as the camera's photo or video where CameraX yields none under this host.
     */
    fun act(command: String) {
        val words = command.trim().split(" ", limit = 2)
        val top = top() as FragmentActivity
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        when (words[0]) {
            // as the back key reaches it: pressed and released in the dialog shown, else through the
            // activity's own onBackPressed (MainActivity overrides it)
            "back" -> {
                if (dialog != null) {
                    dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
                    dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
                } else @Suppress("DEPRECATION") top.onBackPressed()
            }
            "click" -> {
                // the app's id, also as its view binding names it (tvReload: tv_reload), else the
                // platform's (a dialog's button1)
                val snake = words[1].replace(Regex("([a-z0-9])([A-Z])"), "$1_$2").lowercase()
                val id = listOf(words[1], snake).map { top.resources.getIdentifier(it, "id", top.packageName) }.firstOrNull { it != 0 }
                    ?: top.resources.getIdentifier(words[1], "id", "android")
                (dialog?.findViewById<View>(id) ?: top.findViewById<View>(id)).performClick()
            }
            "shot" -> {
                val file = File(words[1])
                val host = top.supportFragmentManager.findFragmentById(com.cyvizo.xcs.R.id.fragment_container) as NavHostFragment
                when (val screen = host.childFragmentManager.primaryNavigationFragment) {
                    is CameraFragment -> screen.onPhotoSaved(file.copyTo(File(CorrectHelper.takePictureBufferPath()), true))
                    is CameraEntryFragment -> screen.onPhotoSaved(file)
                    is VideoRecordFragment -> screen.onRecordingSaved(Uri.fromFile(file))
                    else -> System.err.println("no camera on screen: $screen")
                }
            }
            // another app opens a link or a file with the app, or shares a file to it
            "open" -> deliver(Intent(Intent.ACTION_VIEW, Uri.parse(words[1])))
            "share" -> deliver(Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, Uri.parse(words[1])))
            else -> if (!page.act(words[0], words.getOrNull(1), dialog) && !phone.act(words[0], words.getOrNull(1), dialog)) {
                System.err.println("unknown: $command (README's Start section lists the lines)")
            }
        }
        settle()
    }

    internal fun top(): Activity = topController().get()

    /** The app's screen shown: the last of its activities that isn't finishing. */
    internal fun topController(): ActivityController<out Activity> =
        (listOf(controller) + launched).lastOrNull { !it.get().isFinishing } ?: controller

    /** The WebView shown: the in-app page's (WebViewFragment) while it is there, else the main page's. */
    internal fun shownWebView(): WebView =
        (activity.supportFragmentManager.findFragmentById(com.cyvizo.xcs.R.id.fragmentFl) as? WebViewFragment)
            ?.takeIf { it.view != null }?.webView ?: activity.webView

    /** The program ends: MainActivity goes through the rest of its lifecycle. */
    fun close() {
        if (phone.away == null) controller.pause()
        if (phone.away?.stopped != true) controller.stop()
        controller.destroy()
    }

    /** As the manifest's filters send it: the xcsapp link to MainActivity, a file to ShareFileActivity. */
    private fun deliver(intent: Intent) {
        val target = if (intent.data?.scheme == "xcsapp") MainActivity::class.java else ShareFileActivity::class.java
        onMessage("intent: ${describe(intent)}")
        start(activity, intent.setClassName(activity, target.name), -1)
    }

    /** What an activity's requested orientation asks of the screen. */
    private fun orientation(requested: Int) = when (requested) {
        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
        ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE -> "landscape"
        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
        ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT -> "portrait"
        else -> "unspecified"
    }

    /** The intent as its uri, with the action even where it is VIEW (the uri's default, left out there). */
    private fun describe(intent: Intent): String {
        val uri = intent.toUri(0)
        if (intent.action != Intent.ACTION_VIEW) return uri
        val view = "action=${Intent.ACTION_VIEW};"
        return if (uri.contains("#Intent;")) uri.replaceFirst("#Intent;", "#Intent;$view") else "$uri#Intent;${view}end"
    }

    /** The JSON of a response or event that MainActivity evaluates, or the script itself. */
    private fun pageMessage(script: String): String {
        val call = "window.openApi.linkNativeCallBack("
        val at = script.lastIndexOf(call)
        return if (at >= 0) script.substring(at + call.length, script.lastIndexOf(')')).trim()
        else "js: " + script.replace('\n', ' ')
    }

    private companion object {
        const val REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS"
        const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        const val PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"
    }
}
