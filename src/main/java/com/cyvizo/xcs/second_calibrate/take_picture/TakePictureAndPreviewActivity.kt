/*
 * Full-screen host activity for the picture-taking layout, started through the companion start()
 * with an optional extId that it keeps behind a public getter. Volume-down presses are consumed
 * and re-sent as local broadcasts. The back key does nothing. System bars are hidden 500 ms after
 * each resume and again whenever the window regains focus.
 */
package com.cyvizo.xcs.second_calibrate.take_picture

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.cyvizo.xcs.R
import com.cyvizo.xcs.databinding.ActivityTakePictureBinding
import com.cyvizo.xcs.second_calibrate.video_record.fragment.VideoRecordFragment

/**
 * Delay in milliseconds before hideSystemUI runs after onResume.
 */
private const val IMMERSIVE_FLAG_TIMEOUT = 500L
/**
 * Extra key and action of the volume-down broadcast; they are public top-level constants so
 * receivers elsewhere can match them.
 */
const val KEY_EVENT_EXTRA = "key_event_extra"
const val KEY_EVENT_ACTION = "key_event_action"

class TakePictureAndPreviewActivity : AppCompatActivity() {
    private lateinit var activityMainBinding: ActivityTakePictureBinding
    /**
     * Holds "" when the launching intent has no extId, so it is never null.
     */
    var extId: String = ""
        private set


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activityMainBinding = ActivityTakePictureBinding.inflate(layoutInflater)
        extId = intent.getStringExtra("extId") ?: ""
        setContentView(activityMainBinding.root)
    }

    override fun onResume() {
        super.onResume()
        // Posted through the container view, so the call runs on the UI thread 500 ms later rather
        // than inside onResume.
        activityMainBinding.fragmentContainer.postDelayed({
            hideSystemUI()
        }, IMMERSIVE_FLAG_TIMEOUT)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Returning true for volume-down stops the default volume change. Every other key goes to
        // the normal handling.
        return if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // 创建并发送广播
            val intent = Intent(KEY_EVENT_ACTION)
            intent.putExtra(KEY_EVENT_EXTRA, keyCode)
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
            true
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    // 屏蔽返回键
override fun onBackPressed() {
}
    private fun shouldFinishActivity(currentFragment: Fragment): Boolean {
        // 判断当前Fragment是否是VideoRecordFragment
        return currentFragment is VideoRecordFragment
    }

    private fun hideSystemUI(){
        // Black status bar with light icons, navigation bar hidden, fitting system windows, and
        // the keyboard adjustment turned off.
        ImmersionBar.with(this)
            .statusBarDarkFont(false, 0.2f)
            .statusBarColor(R.color.black)
            .fitsSystemWindows(true)
            .hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR)
            .keyboardEnable(false)
            .init()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        // Re-applies the bar settings each time focus comes back, for example after a dialog
        // closes.
        if (hasFocus) {
            hideSystemUI()
        }
    }
    companion object {
        /**
         * A null extId is allowed; onCreate turns it into "".
         */
        fun start(act: Activity, extId: String?) {
            val intent = Intent(act, TakePictureAndPreviewActivity::class.java)
            intent.putExtra("extId", extId)
            act.startActivity(intent)
        }
    }
}
