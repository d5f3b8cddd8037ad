/*
 * Debug screen for testers that edits a timeout stored in SPUtil under the key
 * PIC_TRANSMIT_FRAGMENT_TIMEOUT_TIME, deletes that key or CorrectHelper.LocalQrCodeKey, and opens
 * VideoRecordAndPreviewActivity. onCreate inflates the binding, adjusts the title view, sets the
 * content, applies the bar style and then wires the buttons. refreshData is the only place the
 * label is written, so every save or delete calls it afterwards to keep the label in step with
 * storage.
 */
package com.cyvizo.xcs.debug_test

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.cyvizo.xcs.R
import com.cyvizo.xcs.camera.CorrectHelper
import com.cyvizo.xcs.databinding.ActivityDebugTestBinding
import com.cyvizo.xcs.second_calibrate.video_record.VideoRecordAndPreviewActivity
import com.cyvizo.xcs.util.SPUtil
import com.cyvizo.xcs.util.extend.showInputDialog
import com.cyvizo.xcs.util.extend.showTopToast
import com.cyvizo.xcs.util.extend.ToastType
import com.cyvizo.xcs.util.statusbar.StatusBarHelper

class DebugForTestActivity : AppCompatActivity() {
    private lateinit var binding: ActivityDebugTestBinding

    companion object {
        /**
         * Launches with a plain intent carrying no extras, so the screen needs no input from the
         * caller.
         */
        fun start(act: Activity) {
            val intent = Intent(act, DebugForTestActivity::class.java)
            act.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDebugTestBinding.inflate(layoutInflater)
        StatusBarHelper.setStatusBarMarginTopWhenFullScreen(binding.tvTitle)
        setContentView(binding.root)
        hideSystemUI()
        initViewAndData()
    }

    /**
     * Falls back to 30 when the key is absent, so right after a delete the label shows 30 again.
     */
    fun refreshData() {
        val time =
            SPUtil.getInstance(this).getInt("PIC_TRANSMIT_FRAGMENT_TIMEOUT_TIME", 30)
        binding.tvValue1.text = "${time}秒"
    }

    private fun initViewAndData() {
        binding.ivBack.setOnClickListener {
            finish()
        }
        refreshData()
        binding.tvBtn1.setOnClickListener {
            // The dialog hands back raw text; text that is not an integer (letters or an empty
            // string) makes toInt throw, which shows an error toast and leaves time at 0.
            showInputDialog("请输入超时时间(单位秒)", "确定", "取消", true) { data ->
                var time = 0
                kotlin.runCatching {
                    time = data.toInt()
                }.onFailure {
                    showTopToast("请输入合法数字", ToastType.TYPE_ERROR)
                }
                // 0 means the input was invalid and nothing is saved
                if (time != 0) {
                    SPUtil.getInstance(this).save("PIC_TRANSMIT_FRAGMENT_TIMEOUT_TIME", time)
                    showTopToast("设置成功", ToastType.TYPE_SUCCESS)
                    refreshData()
                }
            }
        }

        binding.tvBtn11.setOnClickListener {
            // Deleting rather than saving a value lets later reads fall back to the 30 default.
            SPUtil.getInstance(this).deleteKey("PIC_TRANSMIT_FRAGMENT_TIMEOUT_TIME")
            showTopToast("删除成功", ToastType.TYPE_SUCCESS)
            refreshData()
        }
        binding.tvBtn2.setOnClickListener {
            // No refresh follows, because no label on this screen shows this key.
            SPUtil.getInstance(this).deleteKey(CorrectHelper.LocalQrCodeKey)
            showTopToast("删除成功", ToastType.TYPE_SUCCESS)
        }
        binding.tvBtn3.setOnClickListener {
            // The second argument is passed as a fixed string.
            VideoRecordAndPreviewActivity.start(this, "M1Ultra")
        }
    }
    /**
     * Only the navigation bar is hidden; the status bar stays but is transparent with light text,
     * and fitsSystemWindows(false) lets content draw beneath it.
     */
    private fun hideSystemUI() {
        ImmersionBar.with(this)
            .statusBarDarkFont(false, 0.2f)
            .statusBarColor(R.color.transparent)
            .fitsSystemWindows(false)
            .hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR)
            .keyboardEnable(false)
            .init()
    }
}
