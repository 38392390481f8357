package com.bravivio.maker.colorring.ringdroid

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper

import com.bravivio.maker.colorring.helper.Logger
import com.bravivio.maker.colorring.ringdroid.soundfile.SoundFile

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.ShortBuffer
import kotlin.math.max
import kotlin.math.min

/**
 * Plays the decoded PCM of a SoundFile through an AudioTrack, which a background thread feeds.
 * Positions are milliseconds from the start of the file. The completion listener is called on
 * the main thread once the end of the file has been played. A null sound file plays nothing.
 */
class SamplePlayer(soundFile: SoundFile?) {

    interface OnCompletionListener {
        fun onCompletion()
    }

    private val mSamples: ShortBuffer = soundFile?.getSamples() ?: ShortBuffer.allocate(0)
    private val mSampleRate = soundFile?.getSampleRate()?.takeIf { it > 0 } ?: 44100
    private val mChannels = soundFile?.getChannels()?.takeIf { it > 0 } ?: 1
    private val mNumSamples = mSamples.limit() / mChannels
    private val mBufferShorts: Int
    private val mAudioTrack: AudioTrack
    private val mHandler = Handler(Looper.getMainLooper())
    private var mListener: OnCompletionListener? = null
    private var mPlayThread: Thread? = null
    /** First sample (per channel) of the current playback, or where the next one starts. */
    @Volatile
    private var mPlaybackStart = 0
    @Volatile
    private var mState = STATE_STOPPED
    @Volatile
    private var mKeepPlaying = false

    init {
        val channelMask = if (mChannels == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
        val minBytes = AudioTrack.getMinBufferSize(mSampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT)
        val bytes = max(minBytes, mSampleRate * mChannels * 2 / 10)
        mBufferShorts = bytes / 2 / mChannels * mChannels
        @Suppress("DEPRECATION")
        mAudioTrack = AudioTrack(
            AudioManager.STREAM_MUSIC, mSampleRate, channelMask,
            AudioFormat.ENCODING_PCM_16BIT, mBufferShorts * 2, AudioTrack.MODE_STREAM
        )
    }

    val isPlaying: Boolean
        get() = mState == STATE_PLAYING

    val isPaused: Boolean
        get() = mState == STATE_PAUSED

    /** Playback position in milliseconds. */
    val currentPosition: Int
        get() {
            val frames = if (mState == STATE_STOPPED) mPlaybackStart
            else min(mNumSamples, mPlaybackStart + mAudioTrack.playbackHeadPosition)
            return (frames.toLong() * 1000 / mSampleRate).toInt()
        }

    fun setOnCompletionListener(listener: OnCompletionListener?) {
        mListener = listener
    }

    /** Resumes a paused playback, or starts one at the last seek position. */
    fun start() {
        if (isPlaying) return
        if (isPaused) {
            mState = STATE_PLAYING
            mAudioTrack.play()
            return
        }
        joinPlayThread()
        mKeepPlaying = true
        mAudioTrack.flush()
        mAudioTrack.play()
        mState = STATE_PLAYING
        val from = mPlaybackStart * mChannels
        mPlayThread = Thread({ feed(from) }, "SamplePlayer").also { it.start() }
    }

    fun pause() {
        if (isPlaying) {
            mAudioTrack.pause()
            mState = STATE_PAUSED
        }
    }

    fun stop() {
        if (mState == STATE_STOPPED && mPlayThread == null) return
        mKeepPlaying = false
        mState = STATE_STOPPED
        try {
            // Pausing and flushing frees a write that blocks on a full buffer.
            mAudioTrack.pause()
            mAudioTrack.flush()
            joinPlayThread()
            mAudioTrack.flush()
            mAudioTrack.stop()
        } catch (e: IllegalStateException) {
            Logger.e(TAG, "stop", e)
        }
    }

    fun release() {
        stop()
        mAudioTrack.release()
    }

    /** Moves to msec; a playing player goes on playing from there. */
    fun seekTo(msec: Int) {
        val wasPlaying = isPlaying
        stop()
        mPlaybackStart = (msec.toLong() * mSampleRate / 1000).toInt().coerceIn(0, mNumSamples)
        if (wasPlaying) start()
    }

    private fun joinPlayThread() {
        val thread = mPlayThread ?: return
        mPlayThread = null
        if (thread !== Thread.currentThread()) {
            try {
                thread.join(1000)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
    }

    private fun feed(from: Int) {
        val src = mSamples.duplicate()
        src.position(min(from, src.limit()))
        // Written as bytes (16-bit little-endian, the platform's PCM order).
        val bytes = ByteArray(mBufferShorts * 2)
        val shorts = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        var framesWritten = 0
        while (mKeepPlaying && src.hasRemaining()) {
            val n = min(shorts.capacity(), src.remaining())
            val part = src.duplicate()
            part.limit(part.position() + n)
            shorts.clear()
            shorts.put(part)
            src.position(src.position() + n)
            var offset = 0
            while (mKeepPlaying && offset < n * 2) {
                val written = mAudioTrack.write(bytes, offset, n * 2 - offset)
                if (written < 0) {
                    Logger.d(TAG, "write error $written")
                    mKeepPlaying = false
                    break
                }
                // Nothing taken, as while paused: wait instead of spinning.
                if (written == 0) sleep(10)
                offset += written
            }
            framesWritten += offset / 2 / mChannels
        }
        if (!mKeepPlaying) return

        // Lets the buffered tail play out; bounded in case the head position never gets there.
        val tailMillis = mBufferShorts / mChannels * 1000L / mSampleRate + 500
        var deadline = nowMillis() + tailMillis
        while (mKeepPlaying && mAudioTrack.playbackHeadPosition < framesWritten) {
            if (mState == STATE_PAUSED) deadline = nowMillis() + tailMillis
            if (nowMillis() > deadline) break
            sleep(10)
        }
        if (!mKeepPlaying) return
        mKeepPlaying = false
        mPlaybackStart = mNumSamples
        mState = STATE_STOPPED
        try {
            mAudioTrack.stop()
        } catch (e: IllegalStateException) {
            Logger.e(TAG, "stop at end", e)
        }
        mHandler.post { mListener?.onCompletion() }
    }

    private fun sleep(millis: Long) {
        try {
            Thread.sleep(millis)
        } catch (e: InterruptedException) {
            mKeepPlaying = false
        }
    }

    /** Real time, as SystemClock may stand still under a test clock. */
    private fun nowMillis(): Long = System.nanoTime() / 1_000_000

    companion object {
        private const val TAG = "SamplePlayer"
        private const val STATE_STOPPED = 0
        private const val STATE_PLAYING = 1
        private const val STATE_PAUSED = 2
    }
}
