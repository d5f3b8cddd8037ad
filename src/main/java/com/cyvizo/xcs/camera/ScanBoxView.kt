package com.cyvizo.xcs.camera

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import kotlin.math.min

/**
 * Drawn over the camera preview: the area outside a centred scan box is dimmed, the box gets
 * white corner marks, and a tip is written under it. A view taller than wide shows a square QR
 * box with the QR tip; a wider one shows a flat bar-code box with the bar-code tip.
 */
class ScanBoxView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val density = resources.displayMetrics.density
    private val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#66000000") }
    private val cornerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 3 * density
    }
    private val tipPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 14 * density
    }
    private val boxRect = RectF()

    private var qrCodeTipText = ""
    private var barCodeTipText = ""

    fun setQRCodeTipText(text: String) {
        qrCodeTipText = text
        invalidate()
    }

    fun setBarCodeTipText(text: String) {
        barCodeTipText = text
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width == 0 || height == 0) return
        val isBarcode = width > height
        val boxWidth = min(width, height) * if (isBarcode) 0.9f else 0.7f
        val boxHeight = if (isBarcode) boxWidth / 2 else boxWidth
        val left = (width - boxWidth) / 2
        val top = (height - boxHeight) / 2
        boxRect.set(left, top, left + boxWidth, top + boxHeight)

        // Mask: above, below, left and right of the box.
        canvas.drawRect(0f, 0f, width.toFloat(), boxRect.top, maskPaint)
        canvas.drawRect(0f, boxRect.bottom, width.toFloat(), height.toFloat(), maskPaint)
        canvas.drawRect(0f, boxRect.top, boxRect.left, boxRect.bottom, maskPaint)
        canvas.drawRect(boxRect.right, boxRect.top, width.toFloat(), boxRect.bottom, maskPaint)

        drawCorners(canvas)

        val tip = if (isBarcode) barCodeTipText else qrCodeTipText
        if (tip.isNotEmpty()) {
            val textWidth = boxRect.width().toInt()
            val layout = StaticLayout.Builder.obtain(tip, 0, tip.length, tipPaint, textWidth)
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .build()
            canvas.save()
            canvas.translate(boxRect.left, boxRect.bottom + 16 * density)
            layout.draw(canvas)
            canvas.restore()
        }
    }

    private fun drawCorners(canvas: Canvas) {
        val length = 20 * density
        val r = boxRect
        // Each corner is two short strokes along the box edges.
        canvas.drawLine(r.left, r.top, r.left + length, r.top, cornerPaint)
        canvas.drawLine(r.left, r.top, r.left, r.top + length, cornerPaint)
        canvas.drawLine(r.right, r.top, r.right - length, r.top, cornerPaint)
        canvas.drawLine(r.right, r.top, r.right, r.top + length, cornerPaint)
        canvas.drawLine(r.left, r.bottom, r.left + length, r.bottom, cornerPaint)
        canvas.drawLine(r.left, r.bottom, r.left, r.bottom - length, cornerPaint)
        canvas.drawLine(r.right, r.bottom, r.right - length, r.bottom, cornerPaint)
        canvas.drawLine(r.right, r.bottom, r.right, r.bottom - length, cornerPaint)
    }
}
