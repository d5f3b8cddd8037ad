/*
 * Shows a floating window with a camera preview, a title, close and minimize buttons, and two live
 * audio-level displays. It starts recording as soon as it is built, so the displays follow the
 * microphone level. The window can collapse into a draggable floating button that snaps to a
 * screen edge, and expand back with animations. Photo capture and timed recording go to the camera
 * view and the audio recorder. The isResizing flag keeps one resize animation at a time, and
 * setOnWindowCloseListener must be called before a close or screen-off event, because the listener
 * is lateinit.
 */
package com.cyvizo.mbservice.cognitive

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.OvershootInterpolator
import android.view.animation.ScaleAnimation
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import com.cyvizo.mbservice.R

/**
 * The constructor's context must be an Activity, because both init and screenSize cast it to get
 * the window manager.
 */
class CognitiveView(context: Context, private val title: String) : FrameLayout(context), OnAmplitudeUpdateListener {

    private var cameraView: CameraView
    private var buttonClose: ImageButton
    /**
     * In collapsed mode this whole view is resized to this button, so moving the view moves the
     * button.
     */
    internal var buttonFloatService: ImageButton
    private var buttonMinimize: ImageButton
    private var titleView: TextView
    private var windowContainer: RelativeLayout
    private var container: View
    /**
     * Raw screen coordinates of the previous touch event; each move applies only the delta since
     * the last event.
     */
    private var lastRawX: Float = 0.toFloat()
    private var lastRawY: Float = 0.toFloat()
    /**
     * Sum of |dx|+|dy| over one gesture, which tells a tap from a drag on the floating button.
     */
    private var draggedOffset: Float = 0.toFloat()
    /**
     * Set when a minimize, maximize or close animation starts and cleared when its last animation
     * ends; while it is true, new resize requests return at once.
     */
    internal var isResizing = false

    private var audioRecorder: AudioRecorder? = null
    private var amplitudeWaveView: ContinuousWaveContainer
    private var amplitudeBouncingView: VolumeView

    /**
     * Screen size in physical pixels with the longer side always stored as width, whatever the
     * orientation; used for drag bounds and edge snapping.
     */
    private var screenWidth: Int = 0
    private var screenHeight: Int = 0

    /**
     * Read in onScreenStateChanged and closeWindow, so it throws
     * UninitializedPropertyAccessException if no listener was set.
     */
    private lateinit var windowCloseListener: OnWindowCloseListener

    init {
        this.audioRecorder = AudioRecorder.getInstance(context)

        // Inflating with this as root attaches the layout to this view and returns it, so
        // container is this view itself.
        container = FrameLayout.inflate(context, R.layout.cognitive_view, this)
        windowContainer = container.findViewById(R.id.window_container)
        titleView = container.findViewById(R.id.title)
        cameraView = container.findViewById(R.id.camera_view)
        buttonClose = container.findViewById(R.id.button_close)
        buttonFloatService = container.findViewById(R.id.button_float_service)
        buttonMinimize = container.findViewById(R.id.button_minimize)
        amplitudeWaveView = container.findViewById(R.id.amplitude_wave_view)
        amplitudeBouncingView = container.findViewById(R.id.amplitude_bouncing_view)

        val wm = (context as Activity).windowManager
        val disp = wm.defaultDisplay
        val realSize = Point()
        disp.getRealSize(realSize) // 获取屏幕的分辨率
        // Keep the longer side as the width
        if (realSize.x > realSize.y) {
            screenWidth = realSize.x
            screenHeight = realSize.y
        } else {
            screenWidth = realSize.y
            screenHeight = realSize.x
        }

        // Deferred until the view is attached, because layoutParams stay null until a parent
        // assigns them.
        this.post { this@CognitiveView.resetWindowSize() }

        context.setTheme(R.style.LaunchTheme)
        titleView.text = title
        buttonClose.setOnClickListener { closeWindow() }
        buttonMinimize.setOnClickListener { minimizeWindow() }
        attachDragGesture(container)
        attachDragGesture(buttonFloatService)
        // The listener is registered before recording starts, so amplitude updates arrive from the
        // first sample.
        audioRecorder?.setOnAmplitudeUpdateListener(this)
        audioRecorder?.createDefaultAudio()
        startRecording()
        amplitudeWaveView.visibility = View.INVISIBLE
    }

    /**
     * Sets the fixed dp window size in pixels, then reassigns layoutParams to itself so the change
     * is applied. At density 2.0 this gives 263*2+0.5 → 526 px wide and 280*2+0.5 → 560 px tall.
     */
    private fun resetWindowSize() {
        layoutParams.width = windowWidthInPx(context)
        layoutParams.height = windowHeightInPx(context)
        layoutParams = layoutParams
    }

    /**
     * Screen off reports a close at once, with no animation and no dispose call.
     */
    override fun onScreenStateChanged(screenState: Int) {
        super.onScreenStateChanged(screenState)
        if (screenState == View.SCREEN_STATE_OFF) {
            windowCloseListener.onWindowClosed()
        }
    }

    fun setOnWindowCloseListener(onWindowCloseListener: OnWindowCloseListener) {
        this.windowCloseListener = onWindowCloseListener
    }

    /**
     * Moves this whole view, not the touched view, by the finger's raw delta. The event is copied
     * and recycled within the handler, and returning true consumes every event.
     */
    private fun attachDragGesture(view: View) {
        view.setOnTouchListener { _, e ->
            val event = MotionEvent.obtain(e)
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    lastRawX = event.rawX
                    lastRawY = event.rawY
                }
                MotionEvent.ACTION_UP -> {
                    lastRawX = 0f
                    lastRawY = 0f
                    // A release on the floating button after more than 10 px of total travel
                    // counts as a drag and snaps to an edge; anything shorter counts as a tap and
                    // expands the window.
                    if (view == buttonFloatService) {
                        if (draggedOffset > 10f) {
                            linkToScreenCorner()
                        } else {
                            maximizeWindow()
                        }
                    }
                    draggedOffset = 0f
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - lastRawX
                    val dy = event.rawY - lastRawY

                    // For example, two moves of dx=4, dy=-3 add 7 each, giving 14, which is above
                    // 10 and so counts as a drag.
                    draggedOffset += (Math.abs(dx) + Math.abs(dy)).toFloat()

                    // Touch X
                    val destX = this@CognitiveView.x + dx
                    val constraintViewWidth = view.width
                    if (view != buttonFloatService) {
                        // A move that would leave the range is dropped rather than clamped to the
                        // edge. With screenWidth 1920 and a 526 px view, x must stay strictly
                        // between 0 and 1294.
                        if (destX < screenWidth - constraintViewWidth - 100 && destX > 0) {
                            this@CognitiveView.x = destX
                        }
                    } else {
                        // The floating button moves with no bounds; linkToScreenCorner pulls it
                        // back on release.
                        this@CognitiveView.x = destX
                    }

                    // Touch Y
                    val destY = y + dy
                    val constraintViewHeight = view.height
                    if (view != buttonFloatService) {
                        // The bottom bound keeps a margin of the navigation bar height divided by
                        // 1.8.
                        if (destY < screenHeight - constraintViewHeight - navigationBarHeight / 1.8 && destY > 0) {
                            this@CognitiveView.y = destY
                        }
                    } else {
                        this@CognitiveView.y = destY
                    }

                    lastRawX = event.rawX
                    lastRawY = event.rawY
                }
            }
            event.recycle()
            true
        }
    }

    /**
     * Looks up the platform's own navigation_bar_height dimension by name and returns it in
     * pixels.
     */
    private val navigationBarHeight: Int
        get() {
            val resources = context.resources
            val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
            return resources.getDimensionPixelSize(resourceId)
        }

    fun captureImage(shutterDelay: Int, onImageCaptured: OnImageCaptured) {
        cameraView.captureImage(shutterDelay, onImageCaptured)
    }

    /**
     * Switches the display to the wave view for the timed recording; see recordAndSavePCM.
     */
    fun recordAudio(duration: Int, onRecordFinishListener: OnRecordFinishListener) {
        recordAndSavePCM(duration, onRecordFinishListener)
    }

    fun clear() {
        cameraView.clear()
    }

    /**
     * Posts to the view's handler so the UI is updated on the main thread; while the view is
     * detached the handler is null and the update is dropped.
     */
    override fun onAmplitudeUpdate(amplitude: Double) {
        if (handler == null) return
        handler.post {
            // Maps amplitude 0.24 to 0 and each extra 0.06 to 1. For example 0.27 → 0.5, which is
            // a volume of 5 on the bouncing view. Values below 0.24 become negative.
            val amplitudeNormalized = (amplitude - 0.24) / 0.06
            if (amplitudeBouncingView.visibility == View.VISIBLE) {
                amplitudeBouncingView.setVolume((amplitudeNormalized * 10).toInt())
            } else {
                amplitudeWaveView.feedAmplitude(amplitudeNormalized)
            }
        }
    }

    private fun startRecording() {
        amplitudeWaveView.visibility = View.INVISIBLE
        amplitudeBouncingView.visibility = View.VISIBLE
        amplitudeBouncingView.start()
        audioRecorder?.startRecord()
    }

    /**
     * Clears and shows the wave view for the recording. When the recording finishes without
     * interruption, the bouncing view comes back; after an interrupted one the wave view stays
     * visible. The caller's listener is called in both cases.
     */
    private fun recordAndSavePCM(duration: Int, onRecordFinishListener: OnRecordFinishListener) {
        amplitudeWaveView.visibility = View.VISIBLE
        amplitudeWaveView.clear()
        amplitudeBouncingView.visibility = View.INVISIBLE
        amplitudeBouncingView.stop()
        audioRecorder?.recordDurationPCM(duration, object : OnRecordFinishListener {
            override fun onRecordFinish(audioPath: String, isInterrupted: Boolean) {
                if (!isInterrupted) {
                    amplitudeWaveView.visibility = View.INVISIBLE
                    amplitudeBouncingView.visibility = View.VISIBLE
                    amplitudeBouncingView.start()
                }
                onRecordFinishListener.onRecordFinish(audioPath, isInterrupted)
            }
        })
    }

    /**
     * Expands from the collapsed button. The view is first resized to window size in place. Then
     * it slides to the screen centre, and only after that the window scales up while the button
     * shrinks and is hidden. isResizing is cleared when the window scale animation ends.
     */
    private fun maximizeWindow() {
        if (isResizing) return
        this.isResizing = true

        val floatButtonLocation = IntArray(2)
        // Read before the resize, while this view is only as large as the button, so it is the
        // button's screen position.
        getLocationOnScreen(floatButtonLocation)
        val pivotX = floatButtonLocation[0]
        val pivotY = floatButtonLocation[1]

        resetWindowSize()
        // Puts the button at the right edge of the enlarged window, so it stays where it was on
        // screen. For example, with a 526 px window and a 100 px button, the view moves 426 px
        // left and the button sits at x=426.
        x = pivotX.toFloat() - (layoutParams.width - buttonFloatService.width)
        y = pivotY.toFloat()
        buttonFloatService.x = (layoutParams.width - buttonFloatService.width).toFloat()

        val animSet = AnimatorSet()
        animSet.duration = ANIMATION_BUTTON_LINK_DURATION
        animSet.interpolator = AccelerateDecelerateInterpolator()

        animSet.addListener(object : Animator.AnimatorListener {

            override fun onAnimationStart(animation: Animator) {}

            override fun onAnimationEnd(animation: Animator) {
                // Scales about the minimize button's centre, so the window grows out of the point
                // it collapsed into.
                val animWindowMaximize = ScaleAnimation(0f, 1f, 0f, 1f,
                        buttonMinimize.left + buttonMinimize.width / 2f,
                        buttonMinimize.top + buttonMinimize.height / 2f)
                animWindowMaximize.duration = ANIMATION_MAXIMIZE_DURATION
                animWindowMaximize.fillAfter = true
                animWindowMaximize.interpolator = OvershootInterpolator()
                animWindowMaximize.startOffset = ANIMATION_OFFSET
                animWindowMaximize.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {}

                    override fun onAnimationEnd(animation: Animation) {
                        isResizing = false
                    }

                    override fun onAnimationRepeat(animation: Animation) {}
                })
                windowContainer.startAnimation(animWindowMaximize)

                // Runs at the same time as the window animation; when it ends the button is hidden
                // and its animation cleared, so the next minimize can show it again.
                val animFloatMinimize = ScaleAnimation(1f, 0f, 1f, 0f,
                        buttonFloatService.width / 2f,
                        buttonFloatService.height / 2f)
                animFloatMinimize.duration = ANIMATION_MAXIMIZE_DURATION
                animFloatMinimize.fillAfter = true
                animFloatMinimize.interpolator = AccelerateInterpolator()
                animFloatMinimize.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {}

                    override fun onAnimationEnd(animation: Animation) {
                        buttonFloatService.clearAnimation()
                        buttonFloatService.visibility = View.GONE
                    }

                    override fun onAnimationRepeat(animation: Animation) {}
                })
                buttonFloatService.startAnimation(animFloatMinimize)
            }

            override fun onAnimationCancel(animation: Animator) {}

            override fun onAnimationRepeat(animation: Animator) {}
        })

        val buttonXAnimator = ObjectAnimator.ofFloat(this, "translationX",
                *floatArrayOf(x, windowCenteredX(context)))
        val buttonYAnimator = ObjectAnimator.ofFloat(this, "translationY",
                *floatArrayOf(y, windowCenteredY(context)))
        animSet.playTogether(buttonXAnimator, buttonYAnimator)
        animSet.start()

    }

    /**
     * Shrinks the window container toward the minimize button in 150 ms. After a 100 ms delay, the
     * floating button pops in with an overshoot. When the button animation ends, this view is
     * shrunk to the button's size and moved to the button's screen spot, then snapped to an edge.
     */
    private fun minimizeWindow() {
        if (isResizing) return
        this.isResizing = true

        val animWindowMinimize = ScaleAnimation(1f, 0f, 1f, 0f,
                buttonMinimize.left + buttonMinimize.width / 2f,
                buttonMinimize.top + buttonMinimize.height / 2f)
        animWindowMinimize.duration = ANIMATION_MINIMIZE_DURATION
        // fillAfter keeps the container drawn at scale zero until maximizeWindow runs a new
        // animation on it.
        animWindowMinimize.fillAfter = true
        animWindowMinimize.interpolator = AccelerateInterpolator()
        windowContainer.startAnimation(animWindowMinimize)

        buttonFloatService.visibility = View.VISIBLE
        val animFloatMaximize = ScaleAnimation(0f, 1f, 0f, 1f,
                buttonFloatService.width / 2f,
                buttonFloatService.height / 2f)
        animFloatMaximize.duration = ANIMATION_MAXIMIZE_DURATION
        animFloatMaximize.fillAfter = true
        animFloatMaximize.interpolator = OvershootInterpolator()
        animFloatMaximize.startOffset = ANIMATION_OFFSET
        animFloatMaximize.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {
                // Taken before the layout shrinks, so the smaller view can be placed where the
                // button was shown.
                val buttonLocation = IntArray(2)
                buttonFloatService.getLocationOnScreen(buttonLocation)
                val pivotX = buttonLocation[0]
                val pivotY = buttonLocation[1]

                layoutParams.width = buttonFloatService.width
                layoutParams.height = buttonFloatService.height
                layoutParams = layoutParams

                x = pivotX.toFloat()
                y = pivotY.toFloat()

                buttonFloatService.x = 0f
                buttonFloatService.y = 0f
                // Cleared before the snap starts, so the snap animation itself does not block a
                // new resize.
                isResizing = false
                linkToScreenCorner()
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        buttonFloatService.startAnimation(animFloatMaximize)
    }

    /**
     * Uses the view's top-left corner. Horizontally it always snaps to the nearer side: with
     * screenWidth 1920, x=700 goes to 0 and x=1000 goes to 1920 minus the button width. Vertically
     * it snaps only within one button height of the top or bottom edge; otherwise y is kept.
     */
    private fun linkToScreenCorner() {
        val buttonCenter = Point(x.toInt(), y.toInt())
        val destinationPoint = Point()
        if (buttonCenter.x < screenWidth / 2 - FLOAT_BUTTON_PADDING) {
            destinationPoint.x = FLOAT_BUTTON_PADDING
        } else {
            destinationPoint.x = screenWidth - buttonFloatService.width - FLOAT_BUTTON_PADDING
        }
        if (buttonCenter.y < buttonFloatService.height + FLOAT_BUTTON_PADDING) {
            destinationPoint.y = FLOAT_BUTTON_PADDING
        } else if (buttonCenter.y > screenHeight - buttonFloatService.height - FLOAT_BUTTON_PADDING) {
            destinationPoint.y = screenHeight - buttonFloatService.height - FLOAT_BUTTON_PADDING
        } else {
            destinationPoint.y = y.toInt()
        }
        val animSet = AnimatorSet()
        animSet.interpolator = AccelerateDecelerateInterpolator()
        animSet.duration = ANIMATION_BUTTON_LINK_DURATION

        val buttonXAnimator = ObjectAnimator.ofFloat(this, "translationX",
                x, destinationPoint.x.toFloat())
        val buttonYAnimator = ObjectAnimator.ofFloat(this, "translationY",
                y, destinationPoint.y.toFloat())
        animSet.playTogether(buttonXAnimator, buttonYAnimator)
        animSet.start()
    }

    private fun closeWindow() {
        // Releases the camera and the recorder before the isResizing check, so they are released
        // even when the close animation is skipped.
        dispose()
        if (isResizing) return
        this.isResizing = true

        val anim = ScaleAnimation(1f, 0f, 1f, 0f,
                buttonClose.left + buttonClose.width / 2f,
                buttonClose.top + buttonClose.height / 2f)
        anim.duration = ANIMATION_MAXIMIZE_DURATION
        anim.fillAfter = true
        anim.interpolator = AccelerateInterpolator()
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}

            // The listener is told only after the window has scaled down to the close button.
            override fun onAnimationEnd(animation: Animation) {
                windowContainer.clearAnimation()
                windowCloseListener.onWindowClosed()
                isResizing = false
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        windowContainer.startAnimation(anim)
    }

    /**
     * Public so the owner can release the camera and recorder without the close animation.
     */
    fun dispose() {
        cameraView.dispose()
        audioRecorder?.dispose()
    }

    companion object {

        /**
         * Expanded window size in dp; converted to pixels by dip2px.
         */
        private val WINDOW_HEIGHT_IN_DP = 280f
        private val WINDOW_WIDTH_IN_DP = 263f

        const val FLOAT_BUTTON_PADDING = 0

        /**
         * Animation durations and start delay, in milliseconds.
         */
        const val ANIMATION_MAXIMIZE_DURATION = 300L
        const val ANIMATION_MINIMIZE_DURATION = 150L
        const val ANIMATION_OFFSET = 100L
        const val ANIMATION_BUTTON_LINK_DURATION = 200L

        fun windowHeightInPx(context: Context): Int {
            return dip2px(context, WINDOW_HEIGHT_IN_DP)
        }

        fun windowWidthInPx(context: Context): Int {
            return dip2px(context, WINDOW_WIDTH_IN_DP)
        }

        /**
         * Uses getSize, which measures the current orientation without the real-size adjustment
         * used for screenWidth. For example, a width of 1080 and a 526 px window give 540 - 263 =
         * 277.
         */
        fun windowCenteredX(context: Context): Float {
            val screenSize = screenSize(context)
            return screenSize.x / 2f - windowWidthInPx(context) / 2f
        }

        fun windowCenteredY(context: Context): Float {
            val screenSize = screenSize(context)
            return screenSize.y / 2f - windowHeightInPx(context) / 2f
        }

        fun screenSize(context: Context): Point {
            val windowManager = (context as Activity).windowManager
            val screenSize = Point()
            windowManager.defaultDisplay.getSize(screenSize)
            return screenSize
        }

        /**
         * Rounds half up by adding 0.5 before truncating. For example, 280 dp at density 2.75 is
         * 770.0 + 0.5, which gives 770 px.
         */
        private fun dip2px(context: Context, dpValue: Float): Int {
            val scale = context.resources.displayMetrics.density
            return (dpValue * scale + 0.5f).toInt()
        }
    }
}
