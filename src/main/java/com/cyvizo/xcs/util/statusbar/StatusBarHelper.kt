/*
 * Sets an activity's status bar colour and icon shade, and gives a title view a top margin as tall
 * as the status bar. Calls to setStatusBar made before notifyInitFinish are queued, then replayed
 * in call order against whichever activity notifyInitFinish receives. The queue, the init flag and
 * the cached height are process-wide singleton state, shared by every activity that uses this
 * helper.
 */
package com.cyvizo.xcs.util.statusbar

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.WindowCompat
import com.cyvizo.xcs.camera.BGAQRCodeUtil

/**
 * 状态栏处理
 */
object StatusBarHelper {
    /**
     * Zero means not measured yet, and getStatusBarHeight asks BGAQRCodeUtil again whenever it is
     * still zero.
     */
    private var statusBarHeight = 0
    /**
     * Holds colour and light-icon flag pairs from setStatusBar calls made before init finished, in
     * call order.
     */
    private val handlerList: ArrayList<Pair<Int, Boolean>> by lazy { ArrayList() }
    private var isFinishInit = false

    /**
     * The flag is set before replaying, so calls made from now on bypass the queue. The queue is
     * then emptied, so calling this again replays nothing.
     */
    fun notifyInitFinish(act: AppCompatActivity?) {
        isFinishInit = true
        if (handlerList.isNotEmpty()) {
            handlerList.forEach {
                realStatusBar(act, it.first, it.second)
            }
            handlerList.clear()
        }
    }

    /**
     * 设置状态栏颜色和图标深浅，初始化完成前的设置会被缓存
     */
    fun setStatusBar(act: AppCompatActivity?, color: Int, isLightStatusBars: Boolean) {
        if(!isFinishInit){
            handlerList.add(Pair(color, isLightStatusBars))
        }else{
            realStatusBar(act, color, isLightStatusBars)
        }
    }

    private fun realStatusBar(act: AppCompatActivity?, color: Int, isLightStatusBars: Boolean){
        // A null act skips everything, including replayed entries. The block runs on the UI
        // thread, so callers on other threads can use it.
        act?.runOnUiThread {
            // Passing true lays content out below the status bar rather than behind it.
            WindowCompat.setDecorFitsSystemWindows(act.window, true)
            act.window?.statusBarColor = color
            val wic =
                WindowCompat.getInsetsController(act.window, act.window.decorView)
            wic.isAppearanceLightStatusBars = isLightStatusBars
        }
    }

    /**
     * 获取状态栏高度
     */
    fun getStatusBarHeight(context: Context?): Int {
        if (statusBarHeight == 0) {
            statusBarHeight = BGAQRCodeUtil.getStatusBarHeight(context)
        }
        return statusBarHeight
    }

    /**
     * 状态栏没有高度，占比全屏时，应用于标题栏的marginTop处理
     */
    fun setStatusBarMarginTopWhenFullScreen(view: View?){
        view ?: return
        val layoutParams =  view.layoutParams
        // Only these layout parameter types get the margin. Any other type, or null parameters,
        // leaves the view unchanged.
        when(layoutParams){
            is ConstraintLayout.LayoutParams,
            is LinearLayout.LayoutParams,
            is FrameLayout.LayoutParams,
            is RelativeLayout.LayoutParams,
            is androidx.appcompat.widget.LinearLayoutCompat.LayoutParams -> {
                setMargin(layoutParams, view)
            }

            else -> return
        }
    }

    private fun setMargin(layoutParams: ViewGroup.LayoutParams, view: View) {
        layoutParams.let {
            if (it is ViewGroup.MarginLayoutParams) {
                // Left, right and bottom margins stay as they are, and only the top margin becomes
                // the status bar height.
                it.setMargins(
                    it.leftMargin,
                    getStatusBarHeight(view.context),
                    it.rightMargin,
                    it.bottomMargin
                )
            }
        }
    }
}
