package com.cyvizo.xcs.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.LinearInterpolator
import kotlin.math.min

/**
 * Round record button with a progress ring. Holding it asks the listener to start
 * ([OnEventListener.onLongClick]); once the listener calls [DoCallback.start] the ring fills over
 * [MAX_RECORD_SECONDS], each whole second is reported, and letting go or a full ring reports the
 * end ([OnEventListener.onRecordFinishedListener]).
 */
class CircleProgressButtonView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    interface OnEventListener {
        fun onLongClick(callback: DoCallback?)
        fun onTimeChange(currentTime: Int)
        fun onRecordFinishedListener()
    }

    interface DoCallback {
        fun start()
    }

    var onEventListener: OnEventListener? = null

    private val density = resources.displayMetrics.density
    private val ringWidth = 5 * density
    private val ringBackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = ringWidth
        color = Color.parseColor("#80FFFFFF")
    }
    private val ringProgressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = ringWidth
        strokeCap = Paint.Cap.ROUND
        color = Color.parseColor("#FF3B30")
    }
    private val innerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val ringRect = RectF()

    /** 0..1 share of the ring drawn. */
    private var progress = 0f
    private var lastReportedSecond = 0
    private var isPressing = false
    private var isRecording = false
    private var progressAnimator: ValueAnimator? = null

    private val longPressRunnable = Runnable {
        if (isPressing) {
            onEventListener?.onLongClick(object : DoCallback {
                override fun start() {
                    post { startProgress() }
                }
            })
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                isPressing = true
                postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout().toLong())
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                isPressing = false
                removeCallbacks(longPressRunnable)
                if (isRecording) finishRecord()
            }
        }
        return true
    }

    private fun startProgress() {
        // The finger left before the recording got going: it ends at once.
        if (!isPressing) {
            isRecording = true
            finishRecord()
            return
        }
        isRecording = true
        lastReportedSecond = 0
        progressAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = MAX_RECORD_SECONDS * 1000L
            interpolator = LinearInterpolator()
            addUpdateListener {
                progress = it.animatedValue as Float
                val second = (it.currentPlayTime / 1000).toInt()
                if (second in (lastReportedSecond + 1) until MAX_RECORD_SECONDS) {
                    lastReportedSecond = second
                    onEventListener?.onTimeChange(second)
                }
                invalidate()
                if (progress >= 1f && isRecording) finishRecord()
            }
            start()
        }
    }

    private fun finishRecord() {
        isRecording = false
        reset()
        onEventListener?.onRecordFinishedListener()
    }

    /**
     * Stops the ring without reporting an end, for when the page leaves the screen.
     */
    fun onPause() {
        isPressing = false
        isRecording = false
        removeCallbacks(longPressRunnable)
        reset()
    }

    private fun reset() {
        progressAnimator?.removeAllUpdateListeners()
        progressAnimator?.cancel()
        progressAnimator = null
        progress = 0f
        invalidate()
    }

    override fun onDetachedFromWindow() {
        onPause()
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        val radius = min(width, height) / 2f - ringWidth / 2
        ringRect.set(cx - radius, cy - radius, cx + radius, cy + radius)
        canvas.drawArc(ringRect, 0f, 360f, false, ringBackPaint)
        if (progress > 0f) {
            canvas.drawArc(ringRect, -90f, 360f * progress, false, ringProgressPaint)
        }
        // The centre shrinks while recording, like a pressed shutter.
        val innerRadius = (radius - ringWidth) * if (isRecording) 0.6f else 0.85f
        canvas.drawCircle(cx, cy, innerRadius, innerPaint)
    }

    companion object {
        /** Longest recording; the time label only formats seconds, so it stays under a minute. */
        const val MAX_RECORD_SECONDS = 59
    }
}
