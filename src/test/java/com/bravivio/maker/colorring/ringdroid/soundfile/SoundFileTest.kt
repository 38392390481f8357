/*
 * Builds a WAV file in memory with a 44-byte header and loads it through SoundFile.create. The
 * test then writes frame ranges with WriteWAVFile and reloads each cut, checking its sample and
 * frame counts and the values at its edges. Each stored value encodes its source index, so an edge
 * sample shows which original sample it came from.
 */
package com.bravivio.maker.colorring.ringdroid.soundfile

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class SoundFileTest {
    /**
     * Gives each test a fresh directory that is deleted afterwards.
     */
    @get:Rule val tmp = TemporaryFolder()

    @Test fun wavCutsReadBackWithTheirFramesAndSamples() {
        // 100000 samples of 16-bit mono 44100 Hz, sample i = i / 4: 98 frames of 1024, the last one partial.
        val pcm = ByteBuffer.allocate(200044).order(ByteOrder.LITTLE_ENDIAN)
        // Header numbers: the RIFF size 200036 is the total 200044 minus 8, the byte rate 88200 is
        // 44100 × 2 bytes, the block align is 2, and the data size 200000 is 100000 samples × 2.
        pcm.put("RIFF".toByteArray()).putInt(200036).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(44100).putInt(88200).putShort(2).putShort(16).put("data".toByteArray()).putInt(200000)
        for (i in 0 until 100000) pcm.putShort((i / 4).toShort())
        val sound = SoundFile.create(tmp.newFile("src.wav").apply { writeBytes(pcm.array()) }.path, null)!!
        // 100000 / 1024 is about 97.7, so the partial last frame brings the count to 98.
        assertEquals(listOf(100000, 98, 44100, 1), listOf(sound.getNumSamples(), sound.getNumFrames(), sound.getSampleRate(), sound.getChannels()))

        fun cut(start: Int, frames: Int) = File(tmp.root, "cut$start.wav").let {
            // The arguments are the target file, the first frame and the number of frames.
            sound.WriteWAVFile(it, start, frames)
            SoundFile.create(it.path, null)!!
        }
        val middle = cut(10, 20)
        assertEquals(listOf(20 * 1024, 20), listOf(middle.getNumSamples(), middle.getNumFrames()))
        // The cut starts at source sample 10 × 1024 = 10240, which reads as 2560. It ends at 30 ×
        // 1024 − 1 = 30719, which reads as 7679 after integer division.
        assertEquals(listOf(10 * 1024 / 4, (30 * 1024 - 1) / 4), listOf(0, 20 * 1024 - 1).map { middle.getSamples().get(it).toInt() })
        // A cut running past the end keeps what the file has.
        val tail = cut(90, 20)
        // Frames 90 to 97 exist, which is 8 frames, holding 100000 − 92160 = 7840 samples.
        assertEquals(listOf(100000 - 90 * 1024, 8), listOf(tail.getNumSamples(), tail.getNumFrames()))
        assertEquals(99999 / 4, tail.getSamples().get(tail.getNumSamples() - 1).toInt())
    }
}
