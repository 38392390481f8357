package com.bravivio.maker.colorring.ringdroid

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView

import kotlin.math.min

/**
 * A focusable handle for the start or end of the selection. Drags, focus and the left, right and
 * enter keys are passed to its MarkerListener; a held arrow key reports a velocity that grows with
 * the key repeat. Without an image set it draws itself: a bar along one edge (the right edge for
 * the start marker, the left for the end marker) with a triangle grip, in another colour while
 * focused.
 */
class MarkerView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {

    interface MarkerListener {
        fun markerTouchStart(marker: MarkerView, x: Float)
        fun markerTouchMove(marker: MarkerView, x: Float)
        fun markerTouchEnd(marker: MarkerView)
        fun markerFocus(marker: MarkerView?)
        fun markerLeft(marker: MarkerView, velocity: Int)
        fun markerRight(marker: MarkerView, velocity: Int)
        fun markerEnter(marker: MarkerView)
        fun markerKeyUp()
        fun markerDraw()
    }

    private var mListener: MarkerListener? = null
    private val mDensity = resources.displayMetrics.density
    private val mPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val mPath = Path()

    init {
        setFocusable(true)
    }

    fun setListener(listener: MarkerListener) {
        mListener = listener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (drawable != null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        val size = (SIZE_DP * mDensity).toInt()
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        if (drawable != null) {
            super.onDraw(canvas)
        } else {
            drawMarker(canvas)
        }
        mListener?.markerDraw()
    }

    private fun drawMarker(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        val bar = 2 * mDensity
        val grip = min(w - bar, 14 * mDensity)
        val isStart = isStartMarker()
        mPaint.color = if (isFocused) FOCUSED_COLOR else COLOR
        val barLeft = if (isStart) w - bar else 0f
        canvas.drawRect(barLeft, 0f, barLeft + bar, h, mPaint)
        // The grip points away from the selection, its base along the bar.
        val baseX = if (isStart) barLeft else bar
        val tipX = if (isStart) baseX - grip else baseX + grip
        mPath.reset()
        mPath.moveTo(baseX, h / 2 - grip)
        mPath.lineTo(tipX, h / 2)
        mPath.lineTo(baseX, h / 2 + grip)
        mPath.close()
        canvas.drawPath(mPath, mPaint)
    }

    /** Told by the view's id name when it has one, else by being in the top half of its parent. */
    private fun isStartMarker(): Boolean {
        val name = if (id != View.NO_ID) {
            try {
                resources.getResourceEntryName(id)
            } catch (e: Exception) {
                null
            }
        } else {
            null
        }
        if (name != null && name.contains("start", ignoreCase = true)) return true
        if (name != null && name.contains("end", ignoreCase = true)) return false
        val parentView = parent as? View ?: return true
        return top + height / 2 <= parentView.height / 2
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                requestFocus()
                // Raw coordinates, as the view itself moves while it is dragged.
                mListener?.markerTouchStart(this, event.rawX)
            }
            MotionEvent.ACTION_MOVE -> mListener?.markerTouchMove(this, event.rawX)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> mListener?.markerTouchEnd(this)
        }
        return true
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        if (gainFocus) mListener?.markerFocus(this)
        invalidate()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val velocity = 1 + event.repeatCount
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> mListener?.markerLeft(this, velocity)
            KeyEvent.KEYCODE_DPAD_RIGHT -> mListener?.markerRight(this, velocity)
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> mListener?.markerEnter(this)
            else -> return super.onKeyDown(keyCode, event)
        }
        return true
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        mListener?.markerKeyUp()
        return super.onKeyUp(keyCode, event)
    }

    companion object {
        private const val SIZE_DP = 48
        private val COLOR = Color.rgb(0x21, 0x96, 0xF3)
        private val FOCUSED_COLOR = Color.rgb(0xFF, 0x98, 0x00)
    }
}
