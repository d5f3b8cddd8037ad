package com.cyvizo.mbservice.cognitive

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.sin

/**
 * A row of bars whose height follows the volume (0 to MAX_VOLUME; other values are clamped) and
 * bounce while started. Stopped, the bars lie flat at their minimum height.
 */
class VolumeView(context: Context?, attr: AttributeSet?) : View(context, attr) {

    companion object {
        private const val BAR_COUNT = 5
        private const val MAX_VOLUME = 10
        private const val MIN_LEVEL = 0.15f
        /** About 60 frames a second. */
        private const val FRAME_MS = 16L
    }

    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = -0x10000
        style = Paint.Style.FILL
    }
    private val barRect = RectF()
    private var volume = 0
    private var isRunning = false
    private var phase = 0f

    private val frame = object : Runnable {
        override fun run() {
            if (!isRunning) return
            phase += 0.25f
            invalidate()
            postDelayed(this, FRAME_MS)
        }
    }

    fun setVolume(volume: Int) {
        this.volume = volume.coerceIn(0, MAX_VOLUME)
    }

    fun start() {
        if (isRunning) return
        isRunning = true
        postDelayed(frame, FRAME_MS)
    }

    fun stop() {
        isRunning = false
        removeCallbacks(frame)
        volume = 0
        invalidate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (isRunning) {
            removeCallbacks(frame)
            postDelayed(frame, FRAME_MS)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        removeCallbacks(frame)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Bars and gaps share the width equally: 5 bars and 4 gaps make 9 slots
        val barWidth = width.toFloat() / (BAR_COUNT * 2 - 1)
        val level = MIN_LEVEL + (1 - MIN_LEVEL) * volume / MAX_VOLUME
        for (i in 0 until BAR_COUNT) {
            // Neighbouring bars bounce out of step, between 60 % and 100 % of the level
            val bounce = if (isRunning) 0.8f + 0.2f * sin(phase + i * 1.3f) else 1f
            val barHeight = height * maxOf(MIN_LEVEL, level * bounce)
            val left = i * 2 * barWidth
            barRect.set(left, (height - barHeight) / 2, left + barWidth, (height + barHeight) / 2)
            canvas.drawRoundRect(barRect, barWidth / 2, barWidth / 2, barPaint)
        }
    }
}
