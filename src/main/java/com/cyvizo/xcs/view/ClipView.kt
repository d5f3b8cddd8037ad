package com.cyvizo.xcs.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Crop view of the photo-edit page: shows a bitmap fitted to the view with a crop frame that
 * starts on the whole picture. Dragging a corner resizes the frame, dragging inside moves it; the
 * picture can be turned by 90 degrees, and the framed part is handed back as a new bitmap.
 */
class ClipView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val density = resources.displayMetrics.density
    private val touchArea = 24 * density
    private val minCropSize = 48 * density

    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val maskPaint = Paint().apply { color = Color.parseColor("#99000000") }
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 1.5f * density
    }
    private val cornerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 4 * density
    }

    private var bitmap: Bitmap? = null

    /** Where the bitmap is drawn, in view coordinates. */
    private val displayRect = RectF()

    /** The crop frame, always inside [displayRect]. */
    private val cropRect = RectF()

    private enum class Drag { NONE, MOVE, LEFT_TOP, RIGHT_TOP, LEFT_BOTTOM, RIGHT_BOTTOM }

    private var drag = Drag.NONE
    private var lastX = 0f
    private var lastY = 0f

    fun setBitmapResource(bitmap: Bitmap) {
        this.bitmap = bitmap
        layoutBitmap()
    }

    /**
     * Turns the picture 90 degrees clockwise; the frame goes back to the whole picture.
     */
    fun rotateBitmap() {
        val source = bitmap ?: return
        val matrix = Matrix().apply { postRotate(90f) }
        bitmap = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
        layoutBitmap()
    }

    /**
     * Hands [callback] the framed part of the picture at its full resolution.
     */
    fun saveBitmap(callback: (Bitmap) -> Unit) {
        val source = bitmap ?: return
        if (displayRect.isEmpty) {
            callback(source)
            return
        }
        val scale = source.width / displayRect.width()
        val x = ((cropRect.left - displayRect.left) * scale).roundToInt().coerceIn(0, source.width - 1)
        val y = ((cropRect.top - displayRect.top) * scale).roundToInt().coerceIn(0, source.height - 1)
        val w = (cropRect.width() * scale).roundToInt().coerceIn(1, source.width - x)
        val h = (cropRect.height() * scale).roundToInt().coerceIn(1, source.height - y)
        callback(Bitmap.createBitmap(source, x, y, w, h))
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        layoutBitmap()
    }

    /**
     * Fits the bitmap inside the padded view, centred, and frames all of it.
     */
    private fun layoutBitmap() {
        val source = bitmap
        val availableWidth = (width - paddingLeft - paddingRight).toFloat()
        val availableHeight = (height - paddingTop - paddingBottom).toFloat()
        if (source == null || availableWidth <= 0 || availableHeight <= 0) {
            displayRect.setEmpty()
            cropRect.setEmpty()
            invalidate()
            return
        }
        val scale = min(availableWidth / source.width, availableHeight / source.height)
        val drawWidth = source.width * scale
        val drawHeight = source.height * scale
        val left = paddingLeft + (availableWidth - drawWidth) / 2
        val top = paddingTop + (availableHeight - drawHeight) / 2
        displayRect.set(left, top, left + drawWidth, top + drawHeight)
        cropRect.set(displayRect)
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (bitmap == null || displayRect.isEmpty) return false
        val x = event.x
        val y = event.y
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                drag = hitTest(x, y)
                lastX = x
                lastY = y
                if (drag != Drag.NONE) parent?.requestDisallowInterceptTouchEvent(true)
                return drag != Drag.NONE
            }

            MotionEvent.ACTION_MOVE -> {
                // A picture smaller than the usual minimum frame keeps its own size as the minimum.
                val minSize = min(minCropSize, min(displayRect.width(), displayRect.height()))
                val dx = x - lastX
                val dy = y - lastY
                lastX = x
                lastY = y
                when (drag) {
                    Drag.MOVE -> moveFrame(dx, dy)
                    Drag.LEFT_TOP -> {
                        cropRect.left = (cropRect.left + dx).coerceIn(displayRect.left, cropRect.right - minSize)
                        cropRect.top = (cropRect.top + dy).coerceIn(displayRect.top, cropRect.bottom - minSize)
                    }
                    Drag.RIGHT_TOP -> {
                        cropRect.right = (cropRect.right + dx).coerceIn(cropRect.left + minSize, displayRect.right)
                        cropRect.top = (cropRect.top + dy).coerceIn(displayRect.top, cropRect.bottom - minSize)
                    }
                    Drag.LEFT_BOTTOM -> {
                        cropRect.left = (cropRect.left + dx).coerceIn(displayRect.left, cropRect.right - minSize)
                        cropRect.bottom = (cropRect.bottom + dy).coerceIn(cropRect.top + minSize, displayRect.bottom)
                    }
                    Drag.RIGHT_BOTTOM -> {
                        cropRect.right = (cropRect.right + dx).coerceIn(cropRect.left + minSize, displayRect.right)
                        cropRect.bottom = (cropRect.bottom + dy).coerceIn(cropRect.top + minSize, displayRect.bottom)
                    }
                    Drag.NONE -> return false
                }
                invalidate()
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> drag = Drag.NONE
        }
        return true
    }

    private fun hitTest(x: Float, y: Float): Drag {
        fun near(px: Float, py: Float) = abs(x - px) <= touchArea && abs(y - py) <= touchArea
        return when {
            near(cropRect.left, cropRect.top) -> Drag.LEFT_TOP
            near(cropRect.right, cropRect.top) -> Drag.RIGHT_TOP
            near(cropRect.left, cropRect.bottom) -> Drag.LEFT_BOTTOM
            near(cropRect.right, cropRect.bottom) -> Drag.RIGHT_BOTTOM
            cropRect.contains(x, y) -> Drag.MOVE
            else -> Drag.NONE
        }
    }

    private fun moveFrame(dx: Float, dy: Float) {
        val offsetX = dx.coerceIn(displayRect.left - cropRect.left, displayRect.right - cropRect.right)
        val offsetY = dy.coerceIn(displayRect.top - cropRect.top, displayRect.bottom - cropRect.bottom)
        cropRect.offset(offsetX, offsetY)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val source = bitmap ?: return
        if (displayRect.isEmpty) return
        canvas.drawBitmap(source, null, displayRect, bitmapPaint)

        // Dim the picture outside the frame.
        canvas.drawRect(displayRect.left, displayRect.top, displayRect.right, cropRect.top, maskPaint)
        canvas.drawRect(displayRect.left, cropRect.bottom, displayRect.right, displayRect.bottom, maskPaint)
        canvas.drawRect(displayRect.left, cropRect.top, cropRect.left, cropRect.bottom, maskPaint)
        canvas.drawRect(cropRect.right, cropRect.top, displayRect.right, cropRect.bottom, maskPaint)

        canvas.drawRect(cropRect, framePaint)
        val length = min(16 * density, max(cropRect.width(), cropRect.height()) / 4)
        val r = cropRect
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
