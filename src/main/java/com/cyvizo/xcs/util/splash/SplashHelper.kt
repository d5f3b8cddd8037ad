/*
 * Drives the splash screen shown inside a given root layout. init picks one of two branches. The
 * c10s branch hides every child view, makes the window full screen with ImmersionBar and shows a
 * static background. The other branch sizes the VideoView from the smart screen size, plays the
 * start clip, then switches to the loop clip once the start clip ends. The host's
 * onPause/onStop/onResume forward to the player, and dispose releases it.
 */
package com.cyvizo.xcs.util.splash

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.cyvizo.xcs.DeviceManager
import com.cyvizo.xcs.R

class SplashHelper {
    private var videoView: VideoView? = null
    private var videoPath = ""
    /**
     * Taken from the root view and used only to build the raw-resource URI.
     */
    private var context: Context? = null
    /**
     * False while the start clip plays; set when it first completes, after which completions
     * replay the loop clip.
     */
    private var isPlayLoop = false
    fun init(rootView: ViewGroup?) {
        initView(rootView)
    }

    private fun initView(rootView: ViewGroup?) {
        videoView = rootView?.findViewById(R.id.videoView)
        if (rootView?.context == null) {
            return
        }
        context = rootView.context

        if ("xcsMobile".startsWith("c10s")) {
            for (i in 0 until (rootView.childCount)) {
                rootView.getChildAt(i).visibility = View.GONE
            }
            if (rootView.context is Activity) {
                ImmersionBar.with(rootView.context as Activity)
                    .hideBar(BarHide.FLAG_HIDE_BAR)
                    .fullScreen(true)
                    .init()
            }
            rootView.setBackgroundResource(R.drawable.c10s_layer_splash)
        } else {
            videoView?.visibility = View.VISIBLE

            if (rootView.context is Activity) {
                // If the screen size is unknown, the method returns before sizing or playback, so
                // no video plays.
                val smartScreenSize = DeviceManager.getSmartScreenSize() ?: return

                // 竖屏和横屏使用不同的宽度比例
                val smallWidth = if (smartScreenSize.x < smartScreenSize.y) {
                    (smartScreenSize.x * 1.0f * 1.386).toInt()
                } else {
                    (smartScreenSize.x * 1.0f * 0.735).toInt()
                }
                // Portrait 1080x1920 gives width 1080*1.386=1496 and height 1496*9/16=841;
                // landscape width 1920 gives 1920*0.735=1411 and height 793.
                val smallHeight = (smallWidth * 9.0f / 16.0f).toInt()

                val layerParams = videoView?.getLayoutParams()
                layerParams?.width = smallWidth
                layerParams?.height = smallHeight
                // Assigning the params back makes the view apply the new size.
                videoView?.layoutParams = layerParams
                initVideoPlayer()
            }
        }
    }

    private fun setVideoUriAndPlay(res: Int) {
        if ("xcsMobile".startsWith("c10s")) {
            return
        }
        // Builds an android.resource URI, so the clip plays from the app's raw resources.
        videoPath = "android.resource://${context?.packageName}/$res"
        val uri = Uri.parse(videoPath)
        videoView?.setVideoURI(uri)
        videoView?.start()
    }

    fun onPause() {
        if ("xcsMobile".startsWith("c10s")) {
            return
        }
        videoView?.pause()
    }

    fun onStop() {
        if ("xcsMobile".startsWith("c10s")) {
            return
        }
        videoView?.stopPlayback()
    }

    fun onResume() {
        if ("xcsMobile".startsWith("c10s")) {
            return
        }
        videoView?.start()
    }

    private fun initVideoPlayer() {
        //调用播放器播放视频
        setVideoUriAndPlay(R.raw.app_start)

        if (videoView != null) {
            // The first completion switches to the loop clip; each later one restarts the current
            // clip, so the loop repeats.
            videoView?.setOnCompletionListener {
                if (isPlayLoop) {
                    videoView?.start()
                } else {
                    isPlayLoop = true
                    changeUrl()
                }
            }
        }
    }

    private fun changeUrl() {
        // Acts only after the completion listener has set isPlayLoop.
        if (isPlayLoop) {
            setVideoUriAndPlay(R.raw.app_loop)
        }
    }

    fun dispose() {
        // Any exception from stopping the player is ignored; clearing videoView makes later
        // lifecycle calls do nothing.
        try {
            if (!"xcsMobile".startsWith("c10s")) {
                videoView?.stopPlayback()
                videoView?.suspend()
            }
            videoView = null
        } catch (e: Throwable) {
        }
    }
}
