/*
 * Shows a circular countdown made of a translucent disc, a white ring, a darker sector that
 * shrinks from 360 degrees to 0, and the whole seconds left. start resets these values and gives a
 * TimerTask a listener whose ticks recompute them and call invalidate so that draw repaints. On
 * finish, the caller's listener receives the key that was passed to start.
 */
package com.cyvizo.mbservice.cognitive

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class CountDownView(context: Context?, attr: AttributeSet) : View(context, attr) {
    private var countDownText = 0
    private var currentAngle = 0f
    private var task: TimerTask? = null

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        val rect = RectF()
        rect.left = 0f
        rect.top = 0f
        rect.right = width.toFloat()
        rect.bottom = height.toFloat()
        val paint = Paint()
        paint.style = Paint.Style.FILL
        paint.color = Color.argb((0.3 * 255).toInt(), 0, 0, 0)
        paint.isAntiAlias = true
        canvas.drawArc(rect, 0f, 360f, true, paint)
        // The rect is inset by half the stroke width so the ring's stroke, which is 4% of the
        // width, stays inside the view.
        rect.inset(0.04f * width / 2, 0.04f * width / 2)

        val strokePaint = Paint()
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = 0.04f * width
        strokePaint.color = Color.argb((1 * 255).toInt(), 255, 255, 255)
        strokePaint.isAntiAlias = true
        canvas.drawArc(rect, 0f, 360f, false, strokePaint)

        val toggleRect = RectF()
        val toggleInset = 0.04f * width
        toggleRect.left = 0f + toggleInset
        toggleRect.top = 0f + toggleInset
        toggleRect.right = width - toggleInset
        toggleRect.bottom = height - toggleInset

        val togglePaint = Paint()
        togglePaint.style = Paint.Style.FILL
        togglePaint.color = Color.argb(59, 0, 0, 0)
        togglePaint.isAntiAlias = true
        // Rotating by -90 degrees moves angle 0 to the top, so the negative sweep runs the sector
        // counterclockwise from there; the rotation is undone before the text is drawn.
        canvas.rotate(-90f, width / 2f, height / 2f)
        canvas.drawArc(toggleRect, 0f, -currentAngle, true, togglePaint)
        canvas.rotate(90f, width / 2f, height / 2f)

        val textPaint = Paint()
        textPaint.isAntiAlias = true
        textPaint.color = -0x1
        textPaint.style = Paint.Style.FILL
        textPaint.textSize = width / 2f

        val textBounds = Rect()

        textPaint.getTextBounds(countDownText.toString(), 0, countDownText.toString().length, textBounds)
        if (countDownText > 0) {
            // The text is centred horizontally using its measured bounds, and its baseline is
            // lowered by half its height; 0 is never drawn.
            canvas.drawText(countDownText.toString() + "", width / 2f - textBounds.left - textBounds.width() / 2, height / 2f + textBounds.height() / 2f, textPaint)
        }

    }


    /**
     * 开始进行倒计时
     *
     * @param duration                Int 多少秒
     * @param onCountDownFinishListener OnCountDownFinishListener 回调
     */

    fun start(key: String, duration: Int, onCountDownFinishListener: OnCountDownFinishListener) {
        visibility = VISIBLE
        // Any earlier task has invalidateTick called on it before it is replaced.
        if (task != null) {
            task!!.invalidateTick()
        }
        countDownText = duration
        currentAngle = 360f
        task = TimerTask(duration * 1000L, object : OnTimerListener {
            override fun onTick(millisUntilFinished: Long) {
                // The angle is the remaining fraction times 360: with duration 5 and 3500 ms left,
                // 1500 / 5000 of the time has elapsed, leaving 252 degrees, and the text shows
                // floor(3.5) + 1 = 4.
                this@CountDownView.currentAngle = 360f - (duration * 1000f - millisUntilFinished) / (duration * 1000) * 360f
                this@CountDownView.countDownText = Math.floor(millisUntilFinished.toDouble() / 1000.0).toInt() + 1
                invalidate()
            }

            override fun onFinish(isTickValid: Boolean) {
                // Only a valid tick resets the sector and hides the view, but the listener
                // receives key in both cases.
                if (isTickValid) {
                    currentAngle = 0f
                    invalidate()
                    visibility = INVISIBLE
                }
                onCountDownFinishListener.onCountDownFinished(key)
            }
        })
        task?.start()
    }

}
