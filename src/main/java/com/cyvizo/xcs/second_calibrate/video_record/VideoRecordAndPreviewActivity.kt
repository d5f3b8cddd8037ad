/*
 * Hosts a navigation fragment container for recording and previewing video, with the snCode extra
 * passed in by start(). When navigation reaches VideoRecordFragment, or the current destination
 * cannot be resolved, both system bars are hidden. Any other fragment destination hides only the
 * navigation bar. The same bar logic runs again when the window regains focus and half a second
 * after each resume. Volume-down presses are rebroadcast locally, back presses are ignored, and
 * the companion keeps a static reference to the latest instance so that finishActivity() can close
 * it.
 */
package com.cyvizo.xcs.second_calibrate.video_record

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.fragment.FragmentNavigator
import androidx.navigation.fragment.NavHostFragment
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.cyvizo.xcs.DeviceManager
import com.cyvizo.xcs.R
import com.cyvizo.xcs.databinding.ActivityVideoRecordBinding
import com.cyvizo.xcs.second_calibrate.video_record.fragment.VideoRecordFragment

class VideoRecordAndPreviewActivity : AppCompatActivity() {

    private lateinit var activityMainBinding: ActivityVideoRecordBinding

    /**
     * Java code sees this getter as getSNCode. When the launching intent has no snCode extra, the
     * value is an empty string, not null.
     */
    @get:JvmName("getSNCode")
    var snCode: String = ""
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activityMainBinding = ActivityVideoRecordBinding.inflate(layoutInflater)
        snCode = intent.getStringExtra("snCode") ?: ""
        setContentView(activityMainBinding.root)
        // Holds the most recently created instance so that the static finishActivity() can reach
        // it; its onDestroy clears it unless a newer instance has taken its place.
        currentActivity = this
        if (DeviceManager.needScaleScreenSize()) {
            DeviceManager.adjustActivityWidthIfTablet(activityMainBinding.rootContainer)
        }

        val navHostFragment =
            supportFragmentManager.findFragmentById(R.id.fragment_container) as? NavHostFragment

        // Fires on every navigation. Only fragment destinations change the bars, so other
        // destination types leave the bar state as it was.
        navHostFragment?.navController?.addOnDestinationChangedListener { controller, destination, _ ->
            if (destination is FragmentNavigator.Destination) {
                val fragmentName = destination.className
                if (fragmentName == VideoRecordFragment::class.java.canonicalName) {
                    handlerBar(true)
                } else {
                    handlerBar(false)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // 延迟隐藏系统 UI
        activityMainBinding.fragmentContainer.postDelayed({
            hideSystemUI()
        }, 500L)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return when (keyCode) {
            // Volume down is consumed by returning true, so the default key handling does not run.
            // Its key code goes out as KEY_EVENT_EXTRA in a local broadcast with action
            // KEY_EVENT_ACTION. Every other key falls through to the default handling.
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                val intent = Intent(KEY_EVENT_ACTION)
                intent.putExtra(KEY_EVENT_EXTRA, keyCode)
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
                true
            }

            else -> super.onKeyDown(keyCode, event)
        }
    }

    // Back presses are ignored on this screen.
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
    }

    override fun onDestroy() {
        super.onDestroy()
        if (currentActivity === this) {
            currentActivity = null
        }
    }

    private fun shouldFinishActivity(currentFragment: Fragment): Boolean {
        return currentFragment is VideoRecordFragment
    }

    /**
     * Reads the bar mode from the current destination instead of waiting for the navigation
     * listener, so it works before any navigation event. A missing navController or a non-fragment
     * destination counts as the record screen and hides every bar.
     */
    private fun hideSystemUI() {
        val navHostFragment =
            supportFragmentManager.findFragmentById(R.id.fragment_container) as? NavHostFragment
        val destination =
            navHostFragment?.navController?.currentDestination as? FragmentNavigator.Destination
        handlerBar(destination == null || destination.className == VideoRecordFragment::class.java.canonicalName)
    }

    @Suppress("DEPRECATION")
    private fun handlerBar(hideBar: Boolean = false) {
        var tmpImmersionBar = ImmersionBar.with(this).statusBarDarkFont(false, 0.2f)
            .statusBarColor(R.color.transparent)
        if (!hideBar) {
            // 状态栏区域不占用控件空间
            tmpImmersionBar = tmpImmersionBar.fitsSystemWindows(hideBar)
        }
        tmpImmersionBar.hideBar(if (hideBar) BarHide.FLAG_HIDE_BAR else BarHide.FLAG_HIDE_NAVIGATION_BAR)
            .keyboardEnable(false).init()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Bars are hidden again each time the window regains focus.
        if (hasFocus) {
            hideSystemUI()
        }
    }

    companion object {
        /**
         * snCode may be null; onCreate then stores an empty string.
         */
        fun start(act: Activity, snCode: String?) {
            val launcherIntent = Intent(act, VideoRecordAndPreviewActivity::class.java)
            launcherIntent.putExtra("snCode", snCode)
            act.startActivity(launcherIntent)
        }

        /**
         * Cleared in onDestroy only while it still points at that instance. setCurrentActivity
         * overwrites it without that check.
         */
        private var currentActivity: VideoRecordAndPreviewActivity? = null

        fun getCurrentActivity(): VideoRecordAndPreviewActivity? {
            return currentActivity
        }

        fun setCurrentActivity(activity: VideoRecordAndPreviewActivity?) {
            currentActivity = activity
        }

        /**
         * Does nothing when no instance is registered.
         */
        fun finishActivity() {
            currentActivity?.finish()
        }

    }
}
