/*
 * Adds a hidden debug overlay to an activity's content frame in debug builds and runs tools from
 * its button panel. addDebugView must come first: it stores the activity and inflates the overlay,
 * and the visibility and quick-open calls act on those fields and do nothing while they are null.
 * A tap target reveals the button panel after more than four taps within a three-second window.
 * setCurrentUrl shows or hides the whole overlay per page, and destroyActivity drops the stored
 * activity and root view.
 */
package com.cyvizo.xcs.util.debug

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import com.cyvizo.xcs.BuildConfig
import com.cyvizo.xcs.R
import com.cyvizo.xcs.Statistic
import com.cyvizo.xcs.debug_test.DebugForTestActivity
import com.cyvizo.xcs.second_calibrate.video_record.VideoRecordAndPreviewActivity
import com.cyvizo.xcs.util.AppReviewsHelper
import com.cyvizo.xcs.util.LanguageUtil
import com.cyvizo.xcs.util.SPUtil
import com.cyvizo.xcs.util.VibrationHelper
import com.cyvizo.xcs.util.showToast

object DebugHelper {

    /**
     * Stored by addDebugView even in release builds, so useQuickOpen and closeQuickOpen can still
     * write the flag there.
     */
    private var activity: Activity? = null
    /**
     * True while a three-second reset timer is pending, so only one timer is queued at a time.
     */
    private var isInTask = false
    private var btnsContainer: View? = null
    private var btnsView: View? = null
    /**
     * Taps counted since the current window opened; the timer or a reveal sets it back to zero.
     */
    private var clickTimes: Int = 0
    private var rootView: View? = null

    // 绑定 activity
    fun addDebugView(activity: Activity?, call: () -> Unit) {
        // Assigned before the debug check, so release builds keep the reference too.
        this.activity = activity

        if (BuildConfig.DEBUG) {
            if (activity != null) {
                val contentView = activity.findViewById<FrameLayout>(android.R.id.content)
                rootView = LayoutInflater.from(activity).inflate(R.layout.layout_debug_view, null)
                // The overlay is added last to the content frame, which puts it above the page's
                // own views.
                contentView.addView(rootView)
                initRootView()
                // Every debug attach turns quick-open mode on again.
                useQuickOpen()
            }
            // The callback runs only in debug builds, and it still runs when activity is null.
            call()
        }
    }

    private fun initRootView() {
        btnsView = rootView?.findViewById(R.id.view_door)
        btnsContainer = rootView?.findViewById(R.id.container_btns)
        // 3 秒内连续点击超过 4 次才显示调试按钮
        btnsView?.setOnClickListener {
            // The first tap starts the window, and taps inside it do not extend it.
            if (!isInTask) {
                isInTask = true
                btnsView?.postDelayed( {
                    clickTimes = 0
                    isInTask = false
                }, 3000)
            }
            // For example, five taps within three seconds take clickTimes from 1 to 5, and 5 > 4
            // reveals the panel; four taps never do.
            clickTimes++
            if (clickTimes > 4) {
                clickTimes = 0
                showDebugView()
            }
        }
        initListener()
    }

    fun hideDebugExtension() {
        rootView?.visibility = View.GONE
    }

    fun showDebugExtension() {
        rootView?.visibility = View.VISIBLE
    }

    private fun hideDebugView() {
        btnsContainer?.visibility = View.GONE
    }

    private fun showDebugView() {
        btnsContainer?.visibility = View.VISIBLE
    }

    fun useQuickOpen() {
        activity?.also {
            SPUtil.getInstance(it).save("quick_open", true)
        }
    }

    /**
     * A null context yields false without touching storage.
     */
    fun isQuickOpenMode(context: Context?): Boolean {
        var isQuickOpen = false
        if (context != null) {
            isQuickOpen = SPUtil.getInstance(context).getBoolean("quick_open", false)
        }
        return isQuickOpen
    }

    fun closeQuickOpen() {
        activity?.also {
            SPUtil.getInstance(it).save("quick_open", false)
        }
    }

    // 设置不同的按钮
    private fun initListener() {
        rootView?.run {
            findViewById<Button>(R.id.btn01).setOnClickListener {
                hideDebugView()
                // When this returns true, only a message is shown; otherwise the callback's
                // boolean from isAllowReviews picks which message is toasted and logged.
                if (Statistic.getAppReviewsState(activity!!)) {
                    log("本地校验不显示弹窗")
                    activity?.run {
                        showToast("本地校验不显示弹窗")
                    }
                } else {
                    AppReviewsHelper.isAllowReviews {
                        if (it) {
                            activity?.run {
                                showToast("可以显示评分弹窗")
                            }
                            log("可以显示评分弹窗")
                        } else {
                            activity?.run {
                                showToast("不可以显示评分弹窗")
                            }
                            log("不可以显示评分弹窗")
                        }
                    }
                }
            }
            findViewById<Button>(R.id.btn02).setOnClickListener {
                hideDebugView()
                activity?.also {
                    AppReviewsHelper.showAppReviews(it)
                }
            }
            findViewById<Button>(R.id.btn03).setOnClickListener {
                hideDebugView()
                closeQuickOpen()
            }
            // This is the only panel action that leaves the panel open.
            findViewById<Button>(R.id.btn04).setOnClickListener {
                VibrationHelper.vibrate(activity)
            }
            // The listener below captures this flag, so it persists between presses: the first
            // press sets zh-CN, the next sets en-US, and so on.
            var isChinese = true
            findViewById<Button>(R.id.btn05).setOnClickListener {
                val l = if (isChinese) "zh-CN" else "en-US"
                LanguageUtil.setLanguage(activity!!, l)
                activity?.also {
                    it.showToast("设置成 ${l}")
                }
                isChinese = !isChinese
            }
            findViewById<Button>(R.id.btn06).setOnClickListener {
                VideoRecordAndPreviewActivity.start(activity!!, "M1Ultra")
            }
            findViewById<Button>(R.id.btn07).setOnClickListener {
                DebugForTestActivity.start(activity!!)
            }
            findViewById<Button>(R.id.back).setOnClickListener {
                hideDebugView()
            }
        }
    }

    /**
     * Clearing these keeps the singleton from holding a finished activity; call addDebugView again
     * for the next one.
     */
    fun destroyActivity() {
        rootView = null
        activity = null
    }

    fun log(msg: String?) {
        // Empty or null messages are dropped, and the rest are logged at error level under
        // "DevTag".
        if (BuildConfig.DEBUG && !TextUtils.isEmpty(msg)) {
            Log.e("DevTag", msg ?: "")
        }
    }

    fun setCurrentUrl(url: String?) {
        try {
            if (!(url != null && url.contains("/main/home")) && Uri.parse(url).path != "/") {
                hideDebugExtension()
            } else {
                showDebugExtension()
            }
        } catch (e: Throwable) {

        }
    }

}
