/*
 * Runs EditorActivity end to end under Robolectric. TableProvider serves MediaStore, a generated
 * 5-second WAV sits on external storage, and the tests poll for work that finishes on other
 * threads. Helpers open the editor on a uri, wait out its loading dialog, fill and submit the save
 * dialog, and read the MediaStore rows back. Together they cover loading, playback, zoom,
 * selection fields, saving with unique names and registration, recording, and rejecting a
 * non-audio file. Every controller is kept so tearDown can pause, stop and destroy each activity a
 * test opened, even after a failed assertion.
 */
package com.bravivio.maker.colorring.ui.editor

import android.Manifest
import android.app.*
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.*
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.*
import com.bravivio.maker.colorring.R
import com.bravivio.maker.colorring.TableProvider
import com.bravivio.maker.colorring.ringdroid.WaveformView
import com.bravivio.maker.colorring.ui.view.dialog.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.*
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class EditorActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val controllers = mutableListOf<ActivityController<EditorActivity>>()
    /**
     * A getter, so it is read on every use rather than fixed when the test object is built.
     */
    private val ext get() = Environment.getExternalStorageDirectory()

    /**
     * Installs fresh providers and clears any refused table before each test.
     */
    @Before fun setUp() = TableProvider.install()

    @After fun tearDown() = controllers.forEach { it.pause().stop().destroy() }

    /** 5 s of 16-bit mono 44100 Hz PCM; sample i is i / 8, so a sample tells where it came from. */
    private fun wav(name: String): File {
        // The data is 220500 samples × 2 bytes = 441000 bytes; with the 44-byte header the file is
        // 441044 bytes, and the RIFF size 441036 is that total minus 8.
        val b = ByteBuffer.allocate(441044).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(441036).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(44100).putInt(88200).putShort(2).putShort(16).put("data".toByteArray()).putInt(441000)
        for (i in 0 until 220500) b.putShort((i / 8).toShort())
        return File(ext, name).apply { writeBytes(b.array()) }
    }

    private fun open(data: String): EditorActivity =
        Robolectric.buildActivity(EditorActivity::class.java, Intent(app, EditorActivity::class.java).setData(Uri.parse(data)))
            .also { controllers += it }.setup().get()

    private fun waitFor(cond: () -> Boolean) {
        // Runs at most 500 rounds of draining the main looper and then sleeping 20 ms, about 10 s
        // in all. The sleep gives background threads time between drains, and a condition still
        // unmet at the end fails the test.
        repeat(500) { shadowOf(Looper.getMainLooper()).idle(); if (cond()) return; Thread.sleep(20) }
        fail("timed out")
    }

    private fun <T : View> Activity.v(id: Int): T = findViewById<T>(id)!!
    private fun Activity.text(id: Int) = v<TextView>(id).text.toString()
    private fun Activity.click(id: Int) = v<View>(id).performClick()
    private fun Dialog.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Focus is taken before and dropped after the edit, so handlers tied to focus changes see the
     * field as a user would leave it.
     */
    private fun Activity.type(id: Int, s: String) = v<EditText>(id).run { requestFocus(); setText(s); clearFocus() }
    private fun latest() = ShadowDialog.getLatestDialog()
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Reports which drawable resource the play button currently shows, which is how play and pause
     * state are read.
     */
    private fun icon(a: Activity) = shadowOf(a.v<ImageView>(R.id.editor_play_btn).drawable).createdFromResId
    /** Settings.System.canWrite reads this switch. */
    private fun allowWriteSettings() = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)

    private fun loaded(file: File) = open("file://$file").also { a ->
        val loading = latest() as MediaLoadingDialog
        // Waits until the loading dialog has closed and the end field is filled, since either one
        // alone can come first.
        waitFor { !loading.isShowing && a.text(R.id.editor_sb_end_etxt).isNotEmpty() }
    }

    private fun save(a: EditorActivity, name: String, type: Int = 0) {
        a.click(R.id.editor_save)
        val d = latest() as MediaSaveDialog
        // The spinner position picks the sound type: 0 saves under ringtones and 1 under
        // notifications.
        d.findViewById<Spinner>(R.id.dialog_media_save_type_spinner).setSelection(type)
        d.findViewById<EditText>(R.id.dialog_media_save_filename_etxt).setText(name)
        d.click(R.id.dialog_media_save_save)
        waitFor { !d.isShowing }
    }

    /** MediaStore rows: uri, path, title, mime type, duration, ringtone and notification flags. */
    private fun rows() = listOf(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI).flatMap { uri ->
        app.contentResolver.query(uri, arrayOf("_id", "_data", "title", "mime_type", "duration", "is_ringtone", "is_notification"), null, null, "_id")!!
            .use { c -> List(c.count) { c.moveToPosition(it); List(7) { i -> if (i == 0) "$uri/${c.getString(0)}" else c.getString(i) } } }
    }

    @Test fun editLoadsTheFileIntoWaveformAndControls() {
        val a = loaded(wav("song.wav"))
        val loading = latest()
        val bar = loading.findViewById<ProgressBar>(R.id.dialog_medialoading_progressbar).progress
        assertEquals("$bar%", loading.findViewById<TextView>(R.id.dialog_medialoading_progresstxt).text.toString())
        // 44100 Hz × 16 bits gives 705600 bps, shown as 705kbps.
        assertTrue(a.text(R.id.editor_music_info).startsWith("WAV, 44100Hz, 705kbps, 5.02"))
        // The 15 s default selection is cut back to the 5.02 s file.
        val fields = listOf(R.id.editor_sb_start_etxt, R.id.editor_sb_end_etxt, R.id.editor_sb_length_txt)
        // 220500 samples fill 216 frames of 1024, and 216 × 1024 / 44100 ≈ 5.015 s, which is shown
        // as 5.02.
        assertEquals(listOf("0.00", "5.02", "5.02"), fields.map { a.text(it) })

        // A tap on the waveform plays from there (pixel 100 = sample 102400) to the end.
        val written = mutableListOf<ByteArray>()
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, bytes, _ -> written += bytes }
        ShadowAudioTrack.addAudioDataListener(listener)
        val wave = a.v<WaveformView>(R.id.editor_waveform)
        val t = SystemClock.uptimeMillis()
        wave.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 50f, 0))
        wave.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100f, 50f, 0))
        assertEquals(R.drawable.ic_pause_black_24dp, icon(a))
        waitFor { icon(a) == R.drawable.ic_play_arrow_black_24dp }
        ShadowAudioTrack.removeAudioDataListener(listener)
        // The first sample written is 102400 / 8 = 12800, which shows playback began at the tapped
        // pixel's frame.
        assertEquals((102400 / 8).toShort(), ByteBuffer.wrap(written[0]).order(ByteOrder.LITTLE_ENDIAN).short)
        // (220500 − 102400) × 2 = 236200 bytes, meaning playback ran to the last sample.
        assertEquals((220500 - 102400) * 2, written.sumOf { it.size })
        // The first click starts playback and the second one pauses it.
        a.click(R.id.editor_play_btn)
        a.click(R.id.editor_play_btn) // pauses
        assertEquals(R.drawable.ic_play_arrow_black_24dp, icon(a))

        a.click(R.id.editor_zoom_in)
        // Zooming in from level 4 to 5 doubles the width from 216 to 432 pixels, and the
        // whole-file selection end follows.
        assertEquals(listOf(5, 432, 432), listOf(wave.getZoomLevel(), wave.end, wave.maxPos()))
        a.click(R.id.editor_zoom_out)
        assertEquals(listOf(4, 216), listOf(wave.getZoomLevel(), wave.end))

        a.type(R.id.editor_sb_end_etxt, "2.50")
        assertEquals("2.50", a.text(R.id.editor_sb_length_txt))
        assertEquals(wave.secondsToPixels(2.5), wave.end)
        shadowOf(a).clickMenuItem(R.id.action_reset)
        // Reset completes asynchronously, so the test polls until the end field changes.
        waitFor { a.text(R.id.editor_sb_end_etxt) != "2.50" }
        assertEquals(listOf(0, 216), listOf(wave.start, wave.end))
        assertEquals(listOf("0.00", "5.02", "5.02"), fields.map { a.text(it) })

        // Turned, the editor rebuilds its layout around the sound it holds.
        RuntimeEnvironment.setQualifiers("+land")
        controllers.last().configurationChange()
        // Runs delayed work posted after the configuration change before the fields are polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        waitFor { a.text(R.id.editor_sb_end_etxt).isNotEmpty() }
        val turned = a.v<WaveformView>(R.id.editor_waveform)
        // The zoom level survives the change, so the whole file still spans 216 pixels.
        assertEquals(listOf(216, 0, 216), listOf(turned.maxPos(), turned.start, turned.end))
        assertEquals(listOf("0.00", "5.02", "5.02"), fields.map { a.text(it) })
        a.click(R.id.editor_zoom_in)
        assertEquals(5, turned.getZoomLevel())
    }

    @Test fun saveWritesTheCutRegistersItAndMakesItTheDefaultRingtone() {
        val a = loaded(wav("tone.wav"))
        a.click(R.id.editor_save)
        val d = latest()
        val name = d.findViewById<EditText>(R.id.dialog_media_save_filename_etxt)
        // The suggested file name is the source name followed by the ringtone type label.
        assertEquals("tone " + a.getString(R.string.type_ringtone), name.text.toString())
        // A name of only spaces is rejected with a toast, and the dialog stays open.
        name.setText("  ")
        d.click(R.id.dialog_media_save_save)
        assertEquals(a.getString(R.string.err_empty_filename), toast())
        assertTrue(d.isShowing)

        save(a, "My Tone!")
        waitFor { latest() is MediaSaveAfterRingtoneDialog }
        // The space and "!" are left out of the file name, while the title in the row keeps them.
        val file = File(ext, "media/audio/ringmaker/ringtones/MyTone.wav")
        // The selection covers the whole file, so the saved cut is as long as the source.
        assertEquals(441044L, file.length())
        val row = rows().single()
        // 5016 ms equals 216 × 1024 samples at 44100 Hz, rounded.
        assertEquals(listOf(file.path, "My Tone!", "audio/wav", "5016", "1", "0"), row.drop(1))
        val uri = shadowOf(a).resultIntent.data!!
        assertEquals(row[0], uri.toString())

        // Setting the default ringtone needs write-settings access, which this helper grants.
        allowWriteSettings()
        latest().click(R.id.dialog_media_save_ringtone_default_ringtone)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE))
        assertEquals(a.getString(R.string.msg_saved_default_ringtone), toast())
        assertTrue(a.isFinishing)
    }

    @Test fun recordingOpensTheEditorOnTheRecording() {
        // Granted up front so recording starts without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val a = open("record")
        val d = latest() as RecordAudioDialog
        assertTrue(d.isShowing)
        val timer = d.findViewById<TextView>(R.id.dialog_record_audio_timer)
        d.click(R.id.dialog_record_audio_start)
        // Stop is pressed only after the timer has left its zero label, so some audio has been
        // captured.
        waitFor { timer.text.toString() != a.getString(R.string.lbl_record_timer_zero) }
        d.click(R.id.dialog_record_audio_stop)
        waitFor { !d.isShowing && a.text(R.id.editor_sb_end_etxt).isNotEmpty() }
        assertTrue(a.text(R.id.editor_music_info).startsWith("RAW, 44100Hz"))
        assertTrue(a.v<WaveformView>(R.id.editor_waveform).maxPos() > 0)
        assertFalse(a.isFinishing)
    }

    @Test fun unsupportedExtensionShowsErrorAndCloses() {
        // An unsupported extension must close the editor after the loading dialog is gone.
        val a = open("file://" + File(ext, "notes.txt").apply { writeText("not audio") })
        val loading = latest()
        waitFor { a.isFinishing }
        assertFalse(loading.isShowing)
        assertEquals(a.getString(R.string.err_no_extension), toast())
    }

    @Test fun savedNamesAreUniqueAndTooSmallCutsAreDropped() {
        val a = loaded(wav("same.wav"))
        repeat(2) {
            // Saving the same name twice should produce a second file rather than overwrite the
            // first.
            save(a, "Same", 1)
            waitFor { latest() is MediaSaveAfterNotificationDialog }
        }
        val dir = File(ext, "media/audio/ringmaker/notifications")
        assertEquals(listOf("Same.wav", "Same1.wav"), dir.list()!!.sorted())
        // Index 6 is is_notification, set on both rows.
        assertEquals(listOf("1", "1"), rows().map { it[6] })

        a.type(R.id.editor_sb_end_etxt, "1.00")
        // Start and end now both sit at 1.00, so the selection is empty.
        a.type(R.id.editor_sb_start_etxt, "1.00")
        save(a, "Same", 1)
        waitFor { toast() == a.getString(R.string.err_too_small) }
        // A refused save must leave no loading dialog up, and no file or row is added.
        assertFalse(ShadowDialog.getShownDialogs().any { it is MediaSaveLoadingDialog && it.isShowing })
        assertEquals(listOf("Same.wav", "Same1.wav"), dir.list()!!.sorted())
        assertEquals(2, rows().size)
    }

    @Test fun plusMinusButtonsMoveTheSelectionWithinItsBounds() {
        val a = loaded(wav("clamp.wav"))
        val wave = a.v<WaveformView>(R.id.editor_waveform)
        val (start, end) = R.id.editor_sb_start_etxt to R.id.editor_sb_end_etxt
        fun press(button: Int, field: Int) = a.click(button).let { a.text(field) }
        fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

        // Minus at 0.00 stays at 0.00.
        assertEquals("0.00", press(R.id.editor_sb_start_minus_btn, start))
        // Each press moves a field by 0.01 s.
        assertEquals("5.01", press(R.id.editor_sb_end_minus_btn, end))
        // Both presses stop at the file length of 5.02.
        assertEquals(listOf("5.02", "5.02"), List(2) { press(R.id.editor_sb_end_plus_btn, end) })
        idle()
        assertEquals(wave.maxPos(), wave.end)
        // Start and end never pass each other.
        a.type(start, "1.00")
        assertEquals("1.01", press(R.id.editor_sb_start_plus_btn, start))
        a.type(end, "1.01")
        // With end at 1.01, start cannot step past it.
        assertEquals("1.01", press(R.id.editor_sb_start_plus_btn, start))
        // End cannot step below start.
        assertEquals("1.01", press(R.id.editor_sb_end_minus_btn, end))
        idle()
        assertEquals(List(2) { wave.secondsToPixels(1.01) }, listOf(wave.start, wave.end))
        // where the decimal separator is a comma, too
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)
        // The default locale is restored in finally so later tests do not run under GERMANY, whose
        // decimal separator is a comma.
        try {
            a.type(end, "2.00")
            // Even under the comma locale, the field reads and writes a dot.
            assertEquals("2.01", press(R.id.editor_sb_end_plus_btn, end))
        } finally { Locale.setDefault(locale) }
    }
}
