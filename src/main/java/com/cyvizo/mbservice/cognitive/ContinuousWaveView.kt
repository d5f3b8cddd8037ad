/*
 * Draws a scrolling row of rounded bars from recent amplitude values, with the newest at the left.
 * feedAmplitude edits amplitudeData and requests a redraw, and draw paints the list and then
 * allows the next sample. In non-continuous mode the list ends with a full-height tag, which is
 * drawn as a wider header bar.
 */
package com.cyvizo.mbservice.cognitive

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import java.util.ArrayList

class ContinuousWaveView(context: Context?) : View(context) {
    private val barCountMax: Int = 80
    private val amplitudeHeaderTag: Double= 1.0
    private var headerBarAnchor = 0
    private var _isContinuous: Boolean = false
    private var isWaitingForDrawing = false
    private val waveColor = -0x10000
    private val amplitudeData: ArrayList<Double> = ArrayList()

    fun clearAmplitudeData() {
        amplitudeData.clear()
    }

    /**
     * 添加最新音量
     * @param amplitude
     */
    fun feedAmplitude(amplitude: Double) {
        // Samples that arrive before the previous invalidate has been drawn are dropped, so the
        // list advances at most once per frame.
        if (amplitude < 0 || isWaitingForDrawing) {
            return
        }
        // Quiet input is floored at 0.12 so every bar stays visible.
        val amp = if (amplitude > 0.12) amplitude else 0.12

        // Removes the tag added by the previous call before the new sample goes in.
        if (!_isContinuous && amplitudeData.size > 0) {
            amplitudeData.removeAt(amplitudeData.size - 1)
        }

        if (amplitudeData.size == barCountMax) {
            amplitudeData.removeAt(barCountMax - 1)
        }

        amplitudeData.add(0, amp)

        if (!_isContinuous) {
            // Caps the samples at 78 so that, with the tag, the list fits the 79 slots that draw
            // loops over; for example, 78 samples plus the new one make 79, the oldest is dropped,
            // and the tag brings the count back to 79.
            if (amplitudeData.size == barCountMax) {
                amplitudeData.removeAt(barCountMax - 1)
            }

            if (amplitudeData.size == barCountMax - 1) {
                amplitudeData.removeAt(barCountMax - 2)
            }

            // The tag appended last is drawn as the header bar, at full height.
            amplitudeData.add(amplitudeData.size, amplitudeHeaderTag)
            headerBarAnchor = amplitudeData.size
        }
        invalidate()
        isWaitingForDrawing = true
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        val ratio = 0.3846154f

        // Each slot is width / 80 wide, and a bar takes 0.3846 of it after a left gap; at width
        // 800, bar i spans from 10i + 6.15 to 10i + 10.
        var radius = width.toFloat() / barCountMax * ratio
        val gap = width.toFloat() / barCountMax * (1 - ratio)
        var i = 0
        while (i < barCountMax - 1) {
            var amp = 0.0
            if (i > amplitudeData.size - 1) {
                i++
                continue
            }

            if (i < amplitudeData.size) {
                amp = amplitudeData[i]
            }

            val isHeaderBar = !_isContinuous && i == amplitudeData.size - 1 && amp == amplitudeHeaderTag
            val barWidth = if (isHeaderBar) radius * 3 else radius

            val waveRectPaint = Paint()
            waveRectPaint.color = waveColor
            waveRectPaint.isAntiAlias = true
            waveRectPaint.style = Paint.Style.FILL
            // A bar's height is the fraction amp of the view height, centred vertically: at height
            // 100, amp 0.12 gives top 44 and bottom 56.
            val top = (height * (1 - amp) / 2).toFloat()
            val bottom = (top + height * amp).toFloat()
            val left = width.toFloat() / barCountMax * i + gap
            val right = left + barWidth
            val waveRect = RectF(left, top, right, bottom)
            canvas?.drawRoundRect(waveRect, barWidth / 2, barWidth / 2, waveRectPaint)
            i++
        }
        isWaitingForDrawing = false
    }
}
