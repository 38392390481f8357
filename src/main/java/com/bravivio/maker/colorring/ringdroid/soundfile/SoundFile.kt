/*
 * Decodes a whole audio file, or a microphone recording, into one in-memory buffer of 16-bit
 * little-endian PCM, and writes chosen frames of it back out. create sends WAV files to readWav
 * and every other supported file, or a WAV that readWav turns down, to decode; record fills the
 * buffer from the microphone. Both paths end in finishLoading, which sets the sample and frame
 * counts and the per-frame gains the getters return. mDecodedBytes is the single store that is
 * shared: mDecodedSamples is a short view over it, and both writers read a duplicate of it through
 * byteRange, so its own position and limit stay put.
 */
package com.bravivio.maker.colorring.ringdroid.soundfile

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaRecorder

import com.bravivio.maker.colorring.helper.Logger

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.ShortBuffer
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * An audio file decoded in memory to 16-bit little-endian PCM (interleaved channels), with one
 * RMS gain per frame of [getSamplesPerFrame] samples per channel for the waveform. A cut of it can
 * be written back as AAC in an .m4a ([WriteFile]) or as a PCM WAV ([WriteWAVFile]).
 */
class SoundFile private constructor() {

    /**
     * Told how far a load (fraction 0..1) or a recording (elapsed seconds) has got. Returning
     * false stops it.
     */
    interface ProgressListener {
        fun reportProgress(fractionComplete: Double): Boolean
    }

    /**
     * The upper-case extension of the opened file, or "RAW" for a recording.
     */
    private var mFileType = ""
    /**
     * Bytes on disk, or PCM bytes for a recording; used for the bitrate and for decode progress.
     */
    private var mFileSize = 0L
    private var mSampleRate = 0
    private var mChannels = 0
    /**
     * Set only by finishLoading.
     */
    private var mNumSamples = 0
    /**
     * Ceiling of mNumSamples / 1024, so the last frame may be short: 44100 samples give 44 frames,
     * the last holding 68.
     */
    private var mNumFrames = 0
    /**
     * One RMS value per frame over all its channel samples, so each lies in 0..32768.
     */
    private var mFrameGains = IntArray(0)
    /**
     * After loading, position 0 and limit at the end of whole sample frames; readers work on
     * duplicates.
     */
    private var mDecodedBytes: ByteBuffer = ByteBuffer.allocate(0).order(ByteOrder.LITTLE_ENDIAN)
    /**
     * Shares content with mDecodedBytes, channels interleaved; replaced by finishLoading.
     */
    private var mDecodedSamples: ShortBuffer = mDecodedBytes.asShortBuffer()

    fun getFiletype(): String = mFileType

    fun getSampleRate(): Int = mSampleRate

    fun getChannels(): Int = mChannels

    /** Samples per channel. */
    fun getNumSamples(): Int = mNumSamples

    /**
     * The same 1024 for every file, loaded or recorded.
     */
    fun getSamplesPerFrame(): Int = SAMPLES_PER_FRAME

    fun getNumFrames(): Int = mNumFrames

    fun getFrameGains(): IntArray = mFrameGains

    /** File size in bits over the length in seconds; 0 for an empty file. */
    fun getAvgBitrateKbps(): Int =
        if (mNumSamples > 0) (mFileSize * 8 * mSampleRate / mNumSamples / 1000).toInt() else 0

    /** A read-only view of all samples, channels interleaved, positioned at 0. */
    fun getSamples(): ShortBuffer = mDecodedSamples.asReadOnlyBuffer().also { it.rewind() }

    /** Encodes numFrames frames from startFrame as AAC into an MPEG-4 file; throws if it can't. */
    @Throws(IOException::class)
    fun WriteFile(outputFile: File, startFrame: Int, numFrames: Int) {
        // A cut past the end of the data becomes an empty range rather than an error.
        val (from, to) = byteRange(startFrame, numFrames)
        val format = MediaFormat.createAudioFormat(AAC_MIME, mSampleRate, mChannels)
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
        // 64 kbps per channel, but never more than two channels' worth: mono gets 64000, stereo
        // and anything wider 128000.
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64000 * min(mChannels, 2))
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384)
        // Picks a codec that accepts this exact rate and channel count; with none, nothing has
        // been created yet, so there is nothing to release.
        val codecName = MediaCodecList(MediaCodecList.REGULAR_CODECS).findEncoderForFormat(format)
            ?: throw IOException("No AAC encoder for $mSampleRate Hz, $mChannels channels")

        // Created outside the try, so a failure here leaves nothing to clean up; from here on the
        // finally releases it.
        val codec = MediaCodec.createByCodecName(codecName)
        // Nullable so the finally can release a muxer whose construction failed part way;
        // muxerStarted records whether it still needs stopping.
        var muxer: MediaMuxer? = null
        var muxerStarted = false
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            muxer = MediaMuxer(outputFile.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)

            val src = mDecodedBytes.duplicate()
            src.limit(to)
            src.position(from)
            val frameBytes = 2 * mChannels
            val info = MediaCodec.BufferInfo()
            // Stays -1 until the encoder reports its output format.
            var track = -1
            var inputDone = false
            // Input bytes fed so far; they drive the presentation times.
            var fedBytes = 0L
            var written = 0
            // Counts loop passes with neither input fed nor output taken; any progress resets it.
            var idle = 0
            while (true) {
                if (!inputDone) {
                    val index = codec.dequeueInputBuffer(TIMEOUT_US)
                    if (index >= 0) {
                        val buf = codec.getInputBuffer(index) ?: throw IOException("No encoder input buffer")
                        buf.clear()
                        // Rounded down to whole sample frames, so a buffer never splits a frame:
                        // with 3 channels (6-byte frames) a 16384-byte buffer takes 16380 bytes.
                        val n = min(buf.remaining(), src.remaining()) / frameBytes * frameBytes
                        // Time of the first frame in this buffer: 176400 bytes fed in stereo at
                        // 44100 Hz is 44100 frames, so 1,000,000 µs.
                        val ptsUs = fedBytes / frameBytes * 1_000_000L / mSampleRate
                        // No data left (or room for less than one frame): an empty buffer flagged
                        // as end of stream closes the input.
                        if (n <= 0) {
                            codec.queueInputBuffer(index, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            // A limited duplicate lets put copy exactly n bytes without changing
                            // src's limit.
                            val chunk = src.duplicate()
                            chunk.limit(src.position() + n)
                            buf.put(chunk)
                            src.position(src.position() + n)
                            codec.queueInputBuffer(index, 0, n, ptsUs, 0)
                            fedBytes += n
                            idle = 0
                        }
                    }
                }

                // Output is drained on every pass, even while input is still pending, so the
                // encoder can keep taking input.
                val index = codec.dequeueOutputBuffer(info, TIMEOUT_US)
                // The track can only be added, and the muxer started, once the encoder's real
                // output format is known; this must happen before any sample data is written.
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (muxerStarted) throw IOException("Encoder format changed twice")
                    track = muxer.addTrack(codec.outputFormat)
                    muxer.start()
                    muxerStarted = true
                } else if (index >= 0) {
                    idle = 0
                    val out = codec.getOutputBuffer(index)
                    // Codec-config buffers are skipped, as that data travels with the output
                    // format given to addTrack.
                    val isConfig = info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                    if (out != null && info.size > 0 && !isConfig) {
                        if (!muxerStarted) throw IOException("Encoder output before its format")
                        // The muxer reads the window from position to limit, so it is set to the
                        // valid bytes.
                        out.position(info.offset)
                        out.limit(info.offset + info.size)
                        muxer.writeSampleData(track, out, info)
                        written++
                    }
                    codec.releaseOutputBuffer(index, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                } else if (++idle > MAX_IDLE_LOOPS) {
                    throw IOException("AAC encoder stalled")
                }
            }
            // An encoder that only signalled end of stream (for example for an empty cut) leaves
            // no usable file, so this is an error.
            if (written == 0) throw IOException("AAC encoder produced no output")
            // Stopped here so the file is finished on success; clearing the flag keeps the finally
            // from stopping it twice.
            muxer.stop()
            muxerStarted = false
        } finally {
            // Runs on every path: the codec is always released, the muxer is stopped only if it
            // was started and not yet stopped, and a failed stop is logged so release still
            // happens.
            stopAndRelease(codec)
            if (muxerStarted) {
                try {
                    muxer?.stop()
                } catch (e: Exception) {
                    Logger.e(TAG, "muxer stop", e)
                }
            }
            muxer?.release()
        }
    }

    /** Writes numFrames frames from startFrame as a 16-bit PCM WAV with a 44-byte header. */
    @Throws(IOException::class)
    fun WriteWAVFile(outputFile: File, startFrame: Int, numFrames: Int) {
        val (from, to) = byteRange(startFrame, numFrames)
        val dataSize = to - from
        // Canonical layout: RIFF header, a 16-byte fmt chunk, then the data chunk header.
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size counts everything after its own 8 bytes, 36 + dataSize; the fmt fields are
        // PCM tag 1, channels, rate, byte rate (176400 for 44100 Hz stereo), block align (4 for
        // stereo) and 16 bits.
        header.put("RIFF".toByteArray(Charsets.US_ASCII)).putInt(36 + dataSize)
            .put("WAVE".toByteArray(Charsets.US_ASCII))
            .put("fmt ".toByteArray(Charsets.US_ASCII)).putInt(16)
            .putShort(1).putShort(mChannels.toShort()).putInt(mSampleRate)
            .putInt(mSampleRate * mChannels * 2).putShort((mChannels * 2).toShort()).putShort(16)
            .put("data".toByteArray(Charsets.US_ASCII)).putInt(dataSize)

        // use closes the stream even if a write throws; the header is written first, then the PCM
        // in 64 KiB pieces.
        FileOutputStream(outputFile).use { out ->
            out.write(header.array())
            val src = mDecodedBytes.duplicate()
            src.limit(to)
            src.position(from)
            val chunk = ByteArray(65536)
            while (src.hasRemaining()) {
                val n = min(chunk.size, src.remaining())
                src.get(chunk, 0, n)
                out.write(chunk, 0, n)
            }
        }
    }

    /** Byte offsets [from, to) of the frames, clamped to the decoded data. */
    private fun byteRange(startFrame: Int, numFrames: Int): Pair<Int, Int> {
        val total = mNumSamples.toLong() * mChannels * 2
        // Bytes per frame: 1024 samples × channels × 2, so 4096 for stereo. Long arithmetic keeps
        // large frame indices from overflowing.
        val frameBytes = SAMPLES_PER_FRAME.toLong() * mChannels * 2
        // Stereo, startFrame 10, numFrames 5, 100000 bytes in all: from 40960, to 61440. A
        // negative start counts as 0; a start past the end gives from = to = total.
        val from = (max(0, startFrame) * frameBytes).coerceAtMost(total)
        val to = (from + max(0, numFrames) * frameBytes).coerceAtMost(total)
        return Pair(from.toInt(), to.toInt())
    }

    /**
     * Reads a 16-bit PCM WAV. Returns false, having read nothing into the buffer, for any other
     * RIFF layout so that the codec path decodes it instead.
     */
    private fun readWav(file: File, listener: ProgressListener?): Boolean {
        val fileLength = file.length()
        // Fewer than 12 bytes cannot hold the RIFF/WAVE header, so the codec path gets the file.
        if (fileLength < 12) return false
        DataInputStream(BufferedInputStream(FileInputStream(file), 65536)).use { input ->
            val head = ByteArray(12)
            input.readFully(head)
            if (ascii(head, 0) != "RIFF" || ascii(head, 8) != "WAVE") return false
            // Bytes consumed so far, used to clamp the data size to what the file really holds.
            var pos = 12L
            var fmtOk = false
            val chunkHead = ByteArray(8)
            // Walks the chunks in order until a data chunk; running out of file first rejects the
            // file.
            while (true) {
                try {
                    input.readFully(chunkHead)
                } catch (e: EOFException) {
                    return false
                }
                pos += 8
                val id = ascii(chunkHead, 0)
                // Chunk sizes are unsigned 32-bit, so the sign is masked off.
                val size = le32(chunkHead, 4).toLong() and 0xFFFFFFFFL
                if (id == "fmt ") {
                    if (size < 16 || size > 1024) return false
                    val fmt = ByteArray(size.toInt())
                    input.readFully(fmt)
                    // RIFF pads odd-sized chunks to an even length.
                    if (size % 2 == 1L) input.skipBytes(1)
                    pos += size + size % 2
                    var tag = le16(fmt, 0)
                    // For the extensible format tag, the real format tag is the first field of the
                    // subformat at offset 24.
                    if (tag == 0xFFFE && size >= 26) tag = le16(fmt, 24)
                    mChannels = le16(fmt, 2)
                    mSampleRate = le32(fmt, 4)
                    // Accepts only integer PCM with 16 bits per sample (offset 14), at least one
                    // channel and a positive rate.
                    if (tag != 1 || le16(fmt, 14) != 16 || mChannels < 1 || mSampleRate <= 0) return false
                    fmtOk = true
                } else if (id == "data") {
                    // A data chunk that comes before any fmt chunk is rejected.
                    if (!fmtOk) return false
                    val frameBytes = 2 * mChannels
                    // Clamped to the bytes left and cut to whole frames: a claimed 1,000,000 bytes
                    // with 500,002 left in a stereo file gives 500000.
                    val dataSize = min(size, fileLength - pos) / frameBytes * frameBytes
                    // Guards the array size limit.
                    if (dataSize > Int.MAX_VALUE - 8) throw IOException("WAV data too large: $dataSize")
                    val bytes = ByteArray(dataSize.toInt())
                    var read = 0
                    while (read < bytes.size) {
                        // Read in 64 KiB steps so progress can be reported between them.
                        val n = input.read(bytes, read, min(65536, bytes.size - read))
                        if (n < 0) break
                        read += n
                        // A listener that returns false stops the read; the bytes read so far are
                        // kept, and finishLoading trims any partial frame.
                        if (listener != null && !listener.reportProgress(read.toDouble() / bytes.size)) break
                    }
                    // Position 0 and limit at the bytes actually read.
                    mDecodedBytes = ByteBuffer.wrap(bytes, 0, read).order(ByteOrder.LITTLE_ENDIAN)
                    return true
                } else {
                    // Unknown chunks are skipped together with their pad byte.
                    val skip = size + size % 2
                    var left = skip
                    while (left > 0) {
                        val n = input.skip(left)
                        // A skip that makes no progress means the file ended early.
                        if (n <= 0) return false
                        left -= n
                    }
                    pos += skip
                }
            }
        }
    }

    /** Decodes the first audio track with MediaExtractor and MediaCodec. */
    private fun decode(file: File, listener: ProgressListener?) {
        // Released by the outer finally on every path.
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(file.path)
            var format: MediaFormat? = null
            // Only the first track whose MIME type starts with audio/ is selected and decoded.
            for (i in 0 until extractor.trackCount) {
                val f = extractor.getTrackFormat(i)
                if (f.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true) {
                    extractor.selectTrack(i)
                    format = f
                    break
                }
            }
            if (format == null) throw IOException("No audio track in ${file.path}")
            // Values from the container; the decoder's output format may replace them below.
            mChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            val durationUs = if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) else 0L
            // Sized from the duration with 5% plus 64 KiB to spare: 180 s of 44100 Hz stereo gives
            // about 33,405,136 bytes. Capped at 256 MiB; ensureRoom grows it if that is not
            // enough.
            val estimate = durationUs / 1_000_000.0 * mSampleRate * mChannels * 2 * 1.05 + 65536
            var out = ByteBuffer.allocate(min(estimate, 256.0 * 1024 * 1024).toInt()).order(ByteOrder.LITTLE_ENDIAN)

            val codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            var cancelled = false
            try {
                codec.configure(format, null, null, 0)
                codec.start()
                val info = MediaCodec.BufferInfo()
                // At least 1, so that the progress division never divides by zero.
                val fileSize = max(1L, mFileSize).toDouble()
                var floatPcm = false
                var inputDone = false
                var readBytes = 0L
                var idle = 0
                while (true) {
                    if (!inputDone) {
                        val index = codec.dequeueInputBuffer(TIMEOUT_US)
                        if (index >= 0) {
                            val buf = codec.getInputBuffer(index) ?: throw IOException("No decoder input buffer")
                            // A negative size means the extractor has no more samples.
                            val size = extractor.readSampleData(buf, 0)
                            if (size < 0) {
                                codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inputDone = true
                            } else {
                                codec.queueInputBuffer(index, 0, size, extractor.sampleTime, 0)
                                extractor.advance()
                                idle = 0
                                readBytes += size
                                // Progress is compressed bytes read over the file size, capped at
                                // 1. A false return cancels the load and keeps what is already
                                // decoded.
                                if (listener != null && !listener.reportProgress(min(1.0, readBytes / fileSize))) {
                                    cancelled = true
                                    break
                                }
                            }
                        }
                    }

                    val index = codec.dequeueOutputBuffer(info, TIMEOUT_US)
                    // The decoder's own output format is what the PCM really uses, so channels,
                    // rate and the float-or-16-bit choice are taken from it.
                    if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        val f = codec.outputFormat
                        mChannels = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        mSampleRate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        floatPcm = f.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
                                f.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_FLOAT
                    } else if (index >= 0) {
                        idle = 0
                        val buf = codec.getOutputBuffer(index)
                        if (buf != null && info.size > 0) {
                            buf.position(info.offset)
                            buf.limit(info.offset + info.size)
                            // Float PCM is clamped to -1..1 and scaled to 16 bits, two output
                            // bytes per float: 0.5 becomes 16383.
                            if (floatPcm) {
                                val floats = buf.order(ByteOrder.nativeOrder()).asFloatBuffer()
                                out = ensureRoom(out, floats.remaining() * 2)
                                while (floats.hasRemaining()) {
                                    out.putShort((floats.get().coerceIn(-1f, 1f) * 32767f).toInt().toShort())
                                }
                            } else {
                                // Already 16-bit PCM, copied as it comes.
                                out = ensureRoom(out, info.size)
                                out.put(buf)
                            }
                        }
                        codec.releaseOutputBuffer(index, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                    } else if (++idle > MAX_IDLE_LOOPS) {
                        Logger.d(TAG, "decoder stalled, keeping what was decoded")
                        break
                    }
                }
            } finally {
                stopAndRelease(codec)
            }
            // An uncancelled load that produced no PCM at all counts as a failure.
            if (!cancelled && out.position() == 0) throw IOException("Nothing decoded from ${file.path}")
            // Position back to 0 and limit at the end of the data, as finishLoading expects.
            out.flip()
            mDecodedBytes = out
        } finally {
            extractor.release()
        }
    }

    /** Trims the data to whole sample frames, then works out counts and frame gains. */
    private fun finishLoading() {
        // Both load paths and record come through here, so this check covers all of them.
        if (mChannels < 1 || mSampleRate <= 0) throw IOException("Bad audio format: $mSampleRate Hz, $mChannels channels")
        val frameBytes = 2 * mChannels
        mDecodedBytes.position(0)
        // Drops a trailing partial frame: 10 bytes of stereo keep 8.
        mDecodedBytes.limit(mDecodedBytes.limit() / frameBytes * frameBytes)
        // slice() gives a big-endian buffer, so the order is set again before the short view is
        // made.
        mDecodedSamples = mDecodedBytes.slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        mNumSamples = mDecodedSamples.limit() / mChannels
        mNumFrames = (mNumSamples + SAMPLES_PER_FRAME - 1) / SAMPLES_PER_FRAME
        val total = mNumSamples * mChannels
        // Each gain is the RMS of the frame's interleaved samples: a frame of samples all ±1000
        // gives 1000.
        mFrameGains = IntArray(mNumFrames) { frame ->
            val from = frame * SAMPLES_PER_FRAME * mChannels
            val to = min(from + SAMPLES_PER_FRAME * mChannels, total)
            var sum = 0.0
            for (i in from until to) {
                val s = mDecodedSamples.get(i).toDouble()
                sum += s * s
            }
            // Guards the division for a frame with no samples.
            if (to > from) sqrt(sum / (to - from)).toInt() else 0
        }
    }

    /**
     * stop can throw, for example for a codec that never started; that is logged, and release
     * still runs.
     */
    private fun stopAndRelease(codec: MediaCodec) {
        try {
            codec.stop()
        } catch (e: Exception) {
            Logger.e(TAG, "codec stop", e)
        }
        codec.release()
    }

    companion object {
        private const val TAG = "SoundFile"
        private const val SAMPLES_PER_FRAME = 1024
        /**
         * Each dequeue waits at most 10 ms.
         */
        private const val TIMEOUT_US = 10_000L
        private const val MAX_IDLE_LOOPS = 500
        private const val AAC_MIME = "audio/mp4a-latm"
        private const val RECORD_RATE = 44100
        private val EXTENSIONS = arrayOf("mp3", "wav", "3gpp", "3gp", "amr", "aac", "m4a", "ogg")

        /** Lower-case extensions, without the dot, of the files the app opens. */
        fun getSupportedExtensions(): Array<String> = EXTENSIONS.copyOf()

        /**
         * Decodes the whole file. Returns null when its extension is not supported; throws when it
         * is missing, unreadable or can't be decoded. A load stopped by the listener keeps what was
         * decoded up to then.
         */
        @Throws(IOException::class)
        fun create(path: String, listener: ProgressListener?): SoundFile? {
            val file = File(path)
            // Text after the last dot, lower-cased; a name without a dot gives "" and so returns
            // null.
            val ext = file.name.substringAfterLast('.', "").lowercase(Locale.US)
            if (ext !in EXTENSIONS) return null
            if (!file.isFile) throw FileNotFoundException(path)
            val soundFile = SoundFile()
            soundFile.mFileType = ext.uppercase(Locale.US)
            soundFile.mFileSize = file.length()
            // Non-WAV files go straight to decode, and a WAV readWav turns down falls back to it;
            // readWav returns false before it reads any data, so nothing is decoded twice.
            if (ext != "wav" || !soundFile.readWav(file, listener)) {
                soundFile.decode(file, listener)
            }
            soundFile.finishLoading()
            Logger.d(TAG, "create : $path : ${soundFile.mSampleRate} Hz, ${soundFile.mChannels} ch, ${soundFile.mNumFrames} frames")
            return soundFile
        }

        /**
         * Records mono 16-bit PCM at 44100 Hz from the microphone until the listener, told the
         * elapsed seconds, returns false. Returns null if the recorder can't be started or fails.
         */
        fun record(listener: ProgressListener): SoundFile? {
            val minBuffer = AudioRecord.getMinBufferSize(RECORD_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            // The buffer is at least 44100 bytes, about half a second of mono 16-bit audio.
            val recorder = AudioRecord(
                MediaRecorder.AudioSource.MIC, RECORD_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, max(minBuffer, RECORD_RATE)
            )
            // Room for 20 s at first (1,764,000 bytes); ensureRoom grows it as the recording runs.
            var data = ByteBuffer.allocate(RECORD_RATE * 2 * 20).order(ByteOrder.LITTLE_ENDIAN)
            try {
                // Any return in this try still releases the recorder in the finally.
                if (recorder.state != AudioRecord.STATE_INITIALIZED) return null
                recorder.startRecording()
                if (recorder.recordingState != AudioRecord.RECORDSTATE_RECORDING) return null
                val chunk = ShortArray(1024)
                while (true) {
                    val n = recorder.read(chunk, 0, chunk.size)
                    // A negative read is an error code; the recording so far is dropped and null
                    // returned.
                    if (n < 0) {
                        Logger.d(TAG, "record : read error $n")
                        return null
                    }
                    data = ensureRoom(data, n * 2)
                    for (i in 0 until n) data.putShort(chunk[i])
                    // Elapsed seconds from the bytes held: 88200 bytes is 1.0 s.
                    if (!listener.reportProgress(data.position() / 2.0 / RECORD_RATE)) break
                }
                // Reached only when the listener ended the recording.
                recorder.stop()
            } finally {
                recorder.release()
            }
            data.flip()
            val soundFile = SoundFile()
            soundFile.mFileType = "RAW"
            soundFile.mSampleRate = RECORD_RATE
            soundFile.mChannels = 1
            // PCM bytes stand in for the file size, so the bitrate comes out at 705 kbps for this
            // format.
            soundFile.mFileSize = data.limit().toLong()
            soundFile.mDecodedBytes = data
            soundFile.finishLoading()
            return soundFile
        }

        /** Returns buf, or a bigger copy of it, with room for extra more bytes. */
        private fun ensureRoom(buf: ByteBuffer, extra: Int): ByteBuffer {
            if (buf.remaining() >= extra) return buf
            val needed = buf.position().toLong() + extra
            // Grows by half, or to exactly what is needed if that is more, capped below
            // Int.MAX_VALUE: capacity 1,000,000 at position 999,000 needing 4096 more grows to
            // 1,500,000.
            val capacity = min(Int.MAX_VALUE - 8L, max(needed, buf.capacity() * 3L / 2))
            if (capacity < needed) throw IOException("Audio too large to hold in memory")
            val bigger = ByteBuffer.allocate(capacity.toInt()).order(ByteOrder.LITTLE_ENDIAN)
            // Only the bytes written so far are copied; the new buffer's position is left right
            // after them, so callers go on writing.
            buf.flip()
            bigger.put(buf)
            return bigger
        }

        private fun ascii(b: ByteArray, at: Int) = String(b, at, 4, Charsets.US_ASCII)

        /**
         * Unsigned little-endian 16-bit value.
         */
        private fun le16(b: ByteArray, at: Int) = (b[at].toInt() and 0xFF) or ((b[at + 1].toInt() and 0xFF) shl 8)

        /**
         * Can come out negative when the top bit is set, which is why chunk sizes are masked.
         */
        private fun le32(b: ByteArray, at: Int) = le16(b, at) or (le16(b, at + 2) shl 16)
    }
}
