/*
 * Hosts the camera navigation graph full screen and returns RESULT_CANCELED to its caller when
 * back navigation lands on CameraFragment. A destination listener on the NavHostFragment switches
 * the system bars between fully hidden and navigation-bar-only hidden as fragments change, and
 * onResume hides them all again. Volume-down presses are consumed and rebroadcast locally as
 * KEY_EVENT_ACTION for a receiver elsewhere. Back presses are ignored while PicTransmitFragment
 * reports it is showing.
 */
package com.cyvizo.xcs.camera

import android.app.Activity
import android.content.Intent
import android.os.Build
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
import com.cyvizo.xcs.databinding.ActivityCameraBinding

class CameraActivity : AppCompatActivity() {

    companion object {
        /**
         * Launches for a result, so the caller gets RESULT_CANCELED in onActivityResult when back
         * navigation finishes this activity from CameraFragment.
         */
        fun start(act: Activity, requestCode: Int) {
            val intent = Intent(act, CameraActivity::class.java)
            act.startActivityForResult(intent, requestCode)
        }
    }

    private lateinit var activityMainBinding: ActivityCameraBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activityMainBinding = ActivityCameraBinding.inflate(layoutInflater)
        setContentView(activityMainBinding.root)
        CameraFragment.setLightSwitchNum(1)


        (supportFragmentManager.findFragmentById(R.id.fragment_container) as NavHostFragment?)
            ?.let { navHostFragment ->
                navHostFragment.navController.addOnDestinationChangedListener { _, destination, _ ->
                    (destination as? FragmentNavigator.Destination)?.let {
                        val fragmentName = it.className
                        // all system bars are hidden only while CameraFragment is shown
                        if (fragmentName == CameraFragment::class.java.canonicalName) {
                            handlerBar(true)
                        } else {
                            handlerBar(false)
                        }
                    }
                }
            }

        if (DeviceManager.needScaleScreenSize()) {
            DeviceManager.adjustActivityWidthIfTablet(activityMainBinding.root)
        }
    }

    override fun onResume() {
        super.onResume()
        hideSystemUI()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            val intent = Intent(KEY_EVENT_ACTION)
            intent.putExtra(KEY_EVENT_EXTRA, keyCode)
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
            // Returning true consumes the key, so the system volume is not lowered.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }


    override fun onBackPressed() {
        if (PicTransmitFragment.isShowing()) return
        // On Android 10 the activity is finished with finishAfterTransition instead of the default
        // back handling.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            finishAfterTransition()
        } else {
            super.onBackPressed()
        }
        // This check runs after the back navigation above, so it inspects whichever fragment is
        // now primary, and landing on CameraFragment finishes with a cancelled result.
        val navHostFragment =
            supportFragmentManager.findFragmentById(R.id.fragment_container) as NavHostFragment?
        val currentFragment = navHostFragment?.childFragmentManager?.primaryNavigationFragment
        if (shouldFinishActivity(currentFragment)) {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    private fun shouldFinishActivity(currentFragment: Fragment?): Boolean {
        return currentFragment is CameraFragment
    }

    private fun hideSystemUI() {
        handlerBar(true)
    }

    /**
     * With hideBar true, both the status and navigation bars are hidden. With false, only the
     * navigation bar is hidden and fitsSystemWindows(false) is applied. In either case, the status
     * bar is transparent with light icons.
     */
    private fun handlerBar(hideBar: Boolean = false) {
        val bar = ImmersionBar.with(this)
            .statusBarDarkFont(false, 0.2f)
            .statusBarColor(R.color.transparent)

        if (!hideBar) {
            bar.fitsSystemWindows(hideBar)
        }

        bar.hideBar(if (hideBar) {
            BarHide.FLAG_HIDE_BAR
        } else {
            BarHide.FLAG_HIDE_NAVIGATION_BAR
        })
            .keyboardEnable(false)
            .init()
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
