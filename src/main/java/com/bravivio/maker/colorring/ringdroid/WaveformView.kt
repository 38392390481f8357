package com.bravivio.maker.colorring.ringdroid

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

import com.bravivio.maker.colorring.ringdroid.soundfile.SoundFile

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Draws the frame gains of a SoundFile as vertical lines, with the selection (start..end) and the
 * playback position in their own colours. Positions are pixels at the current zoom level counted
 * from the start of the file; offset is the position at the left edge. Touches, flings and pinches
 * are passed to the WaveformListener, which scrolls and zooms the view.
 */
class WaveformView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    interface WaveformListener {
        fun waveformTouchStart(x: Float)
        fun waveformTouchMove(x: Float)
        fun waveformTouchEnd()
        fun waveformFling(vx: Float)
        fun waveformDraw()
        fun waveformZoomIn()
        fun waveformZoomOut()
    }

    var start = 0
        private set
    var end = 0
        private set
    var offset = 0
        private set
    /** True once a sound file is set, so that positions can be turned into times. */
    var isInitialized = false
        private set

    private var mSoundFile: SoundFile? = null
    private var mHeights = FloatArray(0)
    private var mZoomLevel = DEFAULT_ZOOM_LEVEL
    private var mPlaybackPos = -1
    private var mDensity = resources.displayMetrics.density
    private var mListener: WaveformListener? = null
    private var mScaling = false
    private var mFlung = false

    private val mUnselectedPaint = Paint().apply { color = Color.GRAY }
    private val mSelectedPaint = Paint().apply { color = SELECTED_COLOR }
    private val mSelectionBgPaint = Paint().apply { color = Color.argb(0x30, 0x21, 0x96, 0xF3) }
    private val mBoundPaint = Paint().apply { color = SELECTED_COLOR }
    private val mPlaybackPaint = Paint().apply { color = Color.RED }
    private val mGridPaint = Paint().apply { color = Color.LTGRAY }
    private val mTimecodePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.GRAY }

    private val mGestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            mFlung = true
            mListener?.waveformFling(velocityX)
            return true
        }
    })

    private val mScaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        private var mSpan = 0f

        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            mSpan = abs(detector.currentSpanX)
            return true
        }

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val span = abs(detector.currentSpanX)
            if (span - mSpan > ZOOM_STEP_DP * mDensity) {
                mListener?.waveformZoomIn()
                mSpan = span
            } else if (mSpan - span > ZOOM_STEP_DP * mDensity) {
                mListener?.waveformZoomOut()
                mSpan = span
            }
            return true
        }
    })

    init {
        applyDensity()
    }

    fun setListener(listener: WaveformListener) {
        mListener = listener
    }

    fun hasSoundFile(): Boolean = mSoundFile != null

    /** Shows soundFile (or nothing for null) at the default zoom level. */
    fun setSoundFile(soundFile: SoundFile?) {
        mSoundFile = soundFile
        mZoomLevel = DEFAULT_ZOOM_LEVEL
        mPlaybackPos = -1
        isInitialized = soundFile != null
        computeHeights()
        invalidate()
    }

    /** Takes the screen density for line and text sizes and normalizes the heights again. */
    fun recomputeHeights(density: Float) {
        mDensity = density
        applyDensity()
        computeHeights()
        invalidate()
    }

    fun getZoomLevel(): Int = mZoomLevel

    /** Sets the level without moving the positions; the caller sets them again. */
    fun setZoomLevel(zoomLevel: Int) {
        mZoomLevel = zoomLevel.coerceIn(0, ZOOM_FACTORS.size - 1)
        invalidate()
    }

    fun canZoomIn(): Boolean = mZoomLevel < ZOOM_FACTORS.size - 1

    fun canZoomOut(): Boolean = mZoomLevel > 0

    /** Doubles the scale, keeping start, end, playback and the view centre on the same times. */
    fun zoomIn() {
        if (canZoomIn()) changeZoom(mZoomLevel + 1)
    }

    fun zoomOut() {
        if (canZoomOut()) changeZoom(mZoomLevel - 1)
    }

    /** The last pixel position, the end of the file. */
    fun maxPos(): Int = (frameCount() * factor()).toInt()

    fun secondsToFrames(seconds: Double): Int = (seconds * sampleRate() / samplesPerFrame() + 0.5).toInt()

    fun secondsToPixels(seconds: Double): Int =
        (seconds * sampleRate() / samplesPerFrame() * factor() + 0.5).toInt()

    fun pixelsToSeconds(pixels: Int): Double = pixels * samplesPerFrame() / (sampleRate() * factor())

    fun millisecsToPixels(msecs: Int): Int =
        (msecs * sampleRate() * factor() / (1000.0 * samplesPerFrame()) + 0.5).toInt()

    fun pixelsToMillisecs(pixels: Int): Int =
        (pixels * (1000.0 * samplesPerFrame()) / (sampleRate() * factor()) + 0.5).toInt()

    fun setParameters(start: Int, end: Int, offset: Int) {
        this.start = start
        this.end = end
        this.offset = offset
    }

    /** Pixel position of the playback line, or -1 for none. */
    fun setPlayback(pos: Int) {
        if (pos != mPlaybackPos) {
            mPlaybackPos = pos
            invalidate()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        mScaleDetector.onTouchEvent(event)
        if (event.pointerCount > 1 || mScaleDetector.isInProgress) {
            mScaling = true
            return true
        }
        mFlung = false
        mGestureDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                mScaling = false
                mListener?.waveformTouchStart(event.x)
            }
            MotionEvent.ACTION_MOVE -> if (!mScaling) mListener?.waveformTouchMove(event.x)
            // A fling, or the end of a pinch or a cancelled touch (a fling with no speed), replaces
            // the touch end, which would otherwise count a short touch as a tap.
            MotionEvent.ACTION_UP -> when {
                mFlung -> Unit
                mScaling -> mListener?.waveformFling(0f)
                else -> mListener?.waveformTouchEnd()
            }
            MotionEvent.ACTION_CANCEL -> mListener?.waveformFling(0f)
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (mSoundFile != null && mHeights.isNotEmpty()) {
            val width = measuredWidth
            val height = measuredHeight
            val centre = height / 2f
            val maxHalf = max(1f, centre - mTimecodePaint.textSize - 4 * mDensity)
            val last = min(width, maxPos() - offset)

            canvas.drawRect((start - offset).toFloat(), 0f, (end - offset).toFloat(), height.toFloat(), mSelectionBgPaint)
            drawTimecodes(canvas, width, height)
            for (x in max(0, -offset) until last) {
                val pos = offset + x
                val half = max(0.5f, columnHeight(pos) * maxHalf)
                val paint = if (pos in start until end) mSelectedPaint else mUnselectedPaint
                canvas.drawLine(x + 0.5f, centre - half, x + 0.5f, centre + half, paint)
            }
            for (pos in intArrayOf(start, end)) {
                val x = (pos - offset).toFloat()
                canvas.drawLine(x, 0f, x, height.toFloat(), mBoundPaint)
            }
            if (mPlaybackPos >= offset && mPlaybackPos < offset + width) {
                val x = (mPlaybackPos - offset).toFloat()
                canvas.drawLine(x, 0f, x, height.toFloat(), mPlaybackPaint)
            }
        }
        mListener?.waveformDraw()
    }

    /** Second marks along the top, spaced at least 60dp apart. */
    private fun drawTimecodes(canvas: Canvas, width: Int, height: Int) {
        val pixelsPerSecond = secondsToPixels(1000.0) / 1000.0
        if (pixelsPerSecond <= 0) return
        val step = TIMECODE_STEPS.firstOrNull { it * pixelsPerSecond >= 60 * mDensity } ?: TIMECODE_STEPS.last()
        var second = ceil(offset / pixelsPerSecond / step).toInt() * step
        val maxSeconds = pixelsToSeconds(maxPos())
        while (second <= maxSeconds) {
            val x = (second * pixelsPerSecond - offset).toFloat()
            if (x > width) break
            canvas.drawLine(x, 0f, x, height.toFloat(), mGridPaint)
            val label = String.format("%d:%02d", second / 60, second % 60)
            canvas.drawText(label, x + 2 * mDensity, mTimecodePaint.textSize, mTimecodePaint)
            second += step
        }
    }

    /** Height 0..1 at a pixel: the loudest frame under it, or interpolated when zoomed in. */
    private fun columnHeight(pos: Int): Float {
        val factor = factor()
        val last = mHeights.size - 1
        if (factor >= 1.0) {
            val at = pos / factor
            val i = min(at.toInt(), last)
            val t = (at - i).toFloat()
            return mHeights[i] * (1 - t) + mHeights[min(i + 1, last)] * t
        }
        val from = min((pos / factor).toInt(), last)
        val to = min(max(from + 1, ((pos + 1) / factor).toInt()), last + 1)
        var h = 0f
        for (i in from until to) h = max(h, mHeights[i])
        return h
    }

    private fun changeZoom(level: Int) {
        val ratio = ZOOM_FACTORS[level] / factor()
        mZoomLevel = level
        val half = measuredWidth / 2
        start = (start * ratio).toInt()
        end = (end * ratio).toInt()
        offset = ((offset + half) * ratio).toInt() - half
        if (offset + half > maxPos()) offset = maxPos() - half
        if (offset < 0) offset = 0
        if (mPlaybackPos >= 0) mPlaybackPos = (mPlaybackPos * ratio).toInt()
        invalidate()
    }

    /** Frame gains scaled to 0..1, with the 99th percentile gain as full height. */
    private fun computeHeights() {
        val gains = mSoundFile?.getFrameGains()
        if (gains == null || gains.isEmpty()) {
            mHeights = FloatArray(0)
            return
        }
        val sorted = gains.copyOf()
        sorted.sort()
        val top = max(1, sorted[(sorted.size - 1) * 99 / 100]).toFloat()
        mHeights = FloatArray(gains.size) { min(1f, gains[it] / top) }
    }

    private fun applyDensity() {
        mBoundPaint.strokeWidth = 2 * mDensity
        mPlaybackPaint.strokeWidth = 2 * mDensity
        mTimecodePaint.textSize = 12 * mDensity
    }

    private fun factor(): Double = ZOOM_FACTORS[mZoomLevel]

    private fun frameCount(): Int = mSoundFile?.getNumFrames() ?: 0

    private fun sampleRate(): Double = (mSoundFile?.getSampleRate()?.takeIf { it > 0 } ?: 44100).toDouble()

    private fun samplesPerFrame(): Int = mSoundFile?.getSamplesPerFrame() ?: 1024

    companion object {
        /** Pixels per frame at each zoom level. */
        private val ZOOM_FACTORS = doubleArrayOf(1.0 / 16, 1.0 / 8, 1.0 / 4, 1.0 / 2, 1.0, 2.0, 4.0)
        private const val DEFAULT_ZOOM_LEVEL = 4
        private const val ZOOM_STEP_DP = 40
        private val TIMECODE_STEPS = intArrayOf(1, 2, 5, 10, 15, 30, 60, 120, 300, 600)
        private val SELECTED_COLOR = Color.rgb(0x21, 0x96, 0xF3)
    }
}
