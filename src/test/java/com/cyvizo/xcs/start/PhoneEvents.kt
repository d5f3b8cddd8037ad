package com.cyvizo.xcs.start

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.net.ConnectivityManager
import android.view.ViewGroup
import android.view.WindowManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowViewGroup
import java.io.File

/**
 * What the user and the system do on the phone around the app: its keys (home, recent apps and
 * coming back), its network, the soft keyboard, and the screen as a picture.
 */
class PhoneEvents(private val host: PageHost, private val onMessage: (String) -> Unit) {

    /** The screen that left, while the app is away; [stopped] once it is no longer visible. */
    class Away(val screen: ActivityController<out Activity>, val stopped: Boolean)

    var away: Away? = null
        private set

    fun act(command: String, argument: String?, dialog: Dialog?): Boolean {
        when (command) {
            "home" -> leave(HOME_KEY, stop = true)
            "recent" -> leave(RECENT_APPS, stop = false)
            "return" -> comeBack()
            // the device leaves its WiFi or joins it again; Robolectric tells the network callbacks
            "network" -> shadowOf(host.activity.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(argument?.trim() == "on")
            "keyboard" -> {
                SoftKeyboard.height = argument!!.trim().toInt()
                // as when a text field of the page takes focus: the window's frame changes and a layout pass runs
                host.top().window.decorView.requestLayout()
            }
            "screen" -> screen(File(argument!!.trim()), dialog)
            else -> return false
        }
        return true
    }

    /**
     * The screen shown leaves: with a key of the user's, the system first closes its dialogs (the
     * broadcast with the key as its reason); the window loses focus, the screen pauses and, unless
     * it stays in sight (recent apps), stops.
     */
    fun leave(reason: String?, stop: Boolean) {
        if (away != null) return
        val screen = host.topController()
        reason?.let {
            screen.get().sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", it))
            screen.userLeaving()
        }
        screen.windowFocusChanged(false).pause()
        if (stop) screen.stop()
        away = Away(screen, stop)
    }

    /** The user comes back to the screen that left: restarted if it stopped, resumed, with focus. */
    private fun comeBack() {
        val left = away ?: return System.err.println("the app is on the screen")
        away = null
        // a later moveTaskToBack is a new one
        ShadowActivity::class.java.getDeclaredField("isTaskMovedToBack").apply { isAccessible = true }
            .setBoolean(shadowOf(host.activity), false)
        if (left.stopped) left.screen.restart()
        left.screen.resume().windowFocusChanged(true)
    }

    /**
     * Writes a PNG of what the phone shows: the window of the screen shown at the device's size and
     * a dialog that is showing over it (centred, behind its dim).
     */
    private fun screen(file: File, dialog: Dialog?) {
        val metrics = host.top().resources.displayMetrics
        val picture = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(picture)
        host.top().window.decorView.draw(canvas)
        dialog?.window?.let { window ->
            if (window.attributes.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(Color.argb((window.attributes.dimAmount * 255).toInt(), 0, 0, 0))
            }
            val decor = window.decorView
            canvas.save()
            canvas.translate((picture.width - decor.width) / 2f, (picture.height - decor.height) / 2f)
            decor.draw(canvas)
            canvas.restore()
        }
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        onMessage("screen: $file ${picture.width}x${picture.height}")
    }

    private companion object {
        const val HOME_KEY = "homekey"
        const val RECENT_APPS = "recentapps"
    }
}

/**
 * The soft keyboard: while it is open, the window's visible frame ends [height] pixels above the
 * bottom of the display (Robolectric's own answer is the whole display).
 */
@Implements(ViewGroup::class)
class SoftKeyboard : ShadowViewGroup() {
    @Implementation
    override fun getWindowVisibleDisplayFrame(outRect: Rect) {
        super.getWindowVisibleDisplayFrame(outRect)
        outRect.bottom -= height
    }

    companion object {
        @JvmStatic
        var height = 0
    }
}
