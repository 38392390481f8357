/*
 * Runs the editor's three long jobs off the main thread: decoding an audio file, recording from
 * the microphone, and writing a trimmed clip to storage. Each job is a callable run by RxJava on a
 * new thread. Its subscriber only logs; the real results go out as RxEvent.EventEditorPresenter
 * messages on RxBus, tagged with Constant event codes the view listens for. Progress listeners
 * throttle those messages by elapsed milliseconds and answer SoundFile with isLoadingKeepGoing or
 * isRecordingKeepGoing. Saving writes an .m4a file (falling back to .wav), reloads it as a check,
 * then registers it in MediaStore and picks the follow-up event. Every subscription is added to
 * mDisposables from the base presenter.
 */
package com.bravivio.maker.colorring.ui.editor

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.provider.MediaStore

import com.bravivio.maker.colorring.R
import com.bravivio.maker.colorring.data.Constant
import com.bravivio.maker.colorring.data.model.EditorSavePresenterModel
import com.bravivio.maker.colorring.helper.Logger
import com.bravivio.maker.colorring.ringdroid.soundfile.SoundFile
import com.bravivio.maker.colorring.rx.RxBus
import com.bravivio.maker.colorring.rx.RxEvent
import com.bravivio.maker.colorring.ui.BasePresenterImpl

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit

class EditorPresenter(
    private val ctx: Context
) : BasePresenterImpl<EditorContract.View>(), EditorContract.Presenter {

    /**
     * Set to true when loading starts and returned from every loading progress report. It is
     * public, so other code can clear it, and its value is also copied into the finish events.
     */
    var isLoadingKeepGoing: Boolean = false
    /**
     * Millisecond timestamp from getCurrentTime of the last loading progress event. mediaLoading
     * does not reset it, so it carries over from the previous load.
     */
    private var loadingLastUpdateTime: Long = 0

    /**
     * Set to true when recording starts and returned from every recording progress report.
     */
    var isRecordingKeepGoing: Boolean = false
    /**
     * Reset at the start of each recording, so the first time update waits at least 5 ms.
     */
    private var recordingLastUpdateTime: Long = 0
    /**
     * Elapsed recording time in seconds, as last reported by SoundFile.
     */
    private var mRecordingTime: Double = 0.0

    companion object {
        private const val TAG = "EditorPresenter"
    }

    /**
     * The flag is raised before subscribing, so the first progress report already returns true.
     */
    override fun mediaLoading(filepath: String) {
        this.isLoadingKeepGoing = true

        // subscribeOn(newThread) gives each call its own thread. observeOn only moves the two
        // logging callbacks to the main thread.
        var disposable = Observable
            .fromCallable {
                mediaLoadingCallable(filepath)
            }.subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                fun(resultMediaLoading: Unit) {
                    Logger.d(TAG, "mediaLoading success")
                },
                fun(error: Throwable) {
                    Logger.e(TAG, "failed to create rxjava : ", error)
                }
            )

        // Stored so the base presenter can dispose it with the others.
        mDisposables.add(disposable)
    }

    /**
     * Decodes the file and reports progress, success and failure only through RxBus. Every
     * exception is caught here, so the subscriber's error callback does not see decoding failures.
     */
    private fun mediaLoadingCallable(filepath: String) {
        val inputFile = File(filepath)

        // Progress listener interface
        val listener = object : SoundFile.ProgressListener {
            override fun reportProgress(fractionComplete: Double): Boolean {
                val now = getCurrentTime()
                // Throttles events to at most one per 100 ms. For example, a fraction of 0.437
                // gives percentage 43 and the text "43%".
                if (now - loadingLastUpdateTime > 100) {
                    val percentage = (100 * fractionComplete).toInt()
                    val progress = "$percentage%"
                    Logger.d(TAG, "mediaLoadingCallable : $percentage : $progress")

                    RxBus.send(
                        RxEvent.EventEditorPresenter(
                            Constant.EVENT_PRESENTER_EDITOR_MEDIA_LOADING,
                            lodingProgress = percentage,
                            lodingPercent = progress
                        )
                    )
                    loadingLastUpdateTime = now
                }
                // Returned on every call, including throttled ones, so a cleared flag takes effect
                // at the next report.
                return isLoadingKeepGoing
            }
        }

        // Load the sound file in a background thread
        try {
            // A null result is reported as err_no_extension, with DIALOG_TYPE_MEDIALOADING and the
            // trailing true flag.
            val soundFile = SoundFile.create(inputFile.absolutePath, listener)
            if(soundFile == null) {
                RxBus.send(
                    RxEvent.EventEditorPresenter(
                        Constant.EVENT_PRESENTER_EDITOR_ERROR, 0, null, 0, null, null, null,
                        ctx.resources.getString(R.string.err_no_extension),
                        Constant.DIALOG_TYPE_MEDIALOADING,
                        true
                    )
                )
                return
            }

            // The finish event carries the decoded SoundFile and the flag's value at the moment
            // loading ended.
            RxBus.send(
                RxEvent.EventEditorPresenter(
                    Constant.EVENT_PRESENTER_EDITOR_MEDIA_LOADING_FINISH,
                    soundFile = soundFile,
                    loadingKeepGoing = isLoadingKeepGoing
                )
            )

        } catch (e: Exception) {
            // Any exception here, including one thrown by RxBus.send inside the listener, becomes
            // an err_read error event.
            Logger.e(TAG, "mediaLoadingCallable", e)

            RxBus.send(
                RxEvent.EventEditorPresenter(
                    Constant.EVENT_PRESENTER_EDITOR_ERROR, 0, null, 0, null, null, null,
                    ctx.resources.getString(R.string.err_read),
                    Constant.DIALOG_TYPE_MEDIALOADING,
                    true
                )
            )
            return
        }
    }

    override fun recordAudio() {
        // Raised before the recording thread starts, so the first report returns true.
        this.isRecordingKeepGoing = true

        var disposable = Observable
            .fromCallable {
                recordAudioCallable()
            }.subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                fun(resultRecordAudio: Unit) {
                    Logger.d(TAG, "recordAudio success")
                },
                fun(error: Throwable) {
                    Logger.e(TAG, "failed to create rxjava : ", error)
                }
            )

        mDisposables.add(disposable)
    }

    /**
     * Records from the microphone until the listener returns false, then sends the finished
     * SoundFile or an err_record error on RxBus.
     */
    private fun recordAudioCallable() {
        recordingLastUpdateTime = getCurrentTime()

        // Progress listener interface
        val listener = object : SoundFile.ProgressListener {
            override fun reportProgress(elapsedTime: Double): Boolean {
                val now = getCurrentTime()
                // Sends a time update when more than 5 ms have passed. For example, 75.3 s gives
                // min 1 and sec 15.3, shown as "1:15.30". 5.2 s shows as "0:05.20" because %05.2f
                // pads to width 5. String.format uses the default locale, so the decimal separator
                // can differ.
                if (now - recordingLastUpdateTime > 5) {
                    mRecordingTime = elapsedTime
                    val min = (mRecordingTime / 60).toInt()
                    val sec = (mRecordingTime - 60 * min).toFloat()
                    val timeDisplay = String.format("%d:%05.2f", min, sec)
                    Logger.d(TAG, "recordAudioCallable : $timeDisplay")

                    RxBus.send(
                        RxEvent.EventEditorPresenter(
                            Constant.EVENT_PRESENTER_EDITOR_RECORD_AUDIO,
                            recordProgress = timeDisplay
                        )
                    )
                    recordingLastUpdateTime = now
                }
                return isRecordingKeepGoing
            }
        }

        // Record the audio stream in a background thread
        try {
            // Both a null result and an exception are reported with the same err_record message
            // and DIALOG_TYPE_RECORDAUDIO.
            val soundFile = SoundFile.record(listener)
            if(soundFile == null) {
                RxBus.send(
                    RxEvent.EventEditorPresenter(
                        Constant.EVENT_PRESENTER_EDITOR_ERROR, 0, null, 0, null, null, null,
                        ctx.resources.getString(R.string.err_record),
                        Constant.DIALOG_TYPE_RECORDAUDIO,
                        true
                    )
                )
                return
            }

            // The finish event carries the recorded SoundFile; the keep-going value sent here is
            // taken from isLoadingKeepGoing.
            RxBus.send(
                RxEvent.EventEditorPresenter(
                    Constant.EVENT_PRESENTER_EDITOR_RECORD_AUDIO_FINISH,
                    soundFile = soundFile,
                    loadingKeepGoing = isLoadingKeepGoing
                )
            )

        } catch (e: Exception) {
            Logger.e(TAG, "recordAudioCallable", e)

            RxBus.send(
                RxEvent.EventEditorPresenter(
                    Constant.EVENT_PRESENTER_EDITOR_ERROR, 0, null, 0, null, null, null,
                    ctx.resources.getString(R.string.err_record),
                    Constant.DIALOG_TYPE_RECORDAUDIO,
                    true
                )
            )
            return
        }
    }

    /**
     * Runs a looping progress ticker in parallel with the save. The save's own callbacks stop the
     * ticker.
     */
    override fun saveRingtone(editorSavePresenter: EditorSavePresenterModel) {
        var progress = 0

        var progressDisposable = Observable
            .interval(100L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                // The value climbs by 5 every 100 ms: 95, 100, then 105 becomes 5. That gives a
                // loop from 5 to 100 every two seconds.
                progress += 5
                if (progress > 100) {
                    progress -= 100
                }
                RxBus.send(
                    RxEvent.EventEditorPresenter(
                        Constant.EVENT_PRESENTER_EDITOR_MEDIA_SAVE_LOADING,
                        lodingProgress = progress
                    )
                )
            })

        // Stored too, so disposing the presenter stops the ticker even if the save never finishes.
        mDisposables.add(progressDisposable)

        var saveDisposable = Observable
            .fromCallable {
                saveRingtoneCallable(editorSavePresenter)
            }.subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                fun(resultSaveRingtone: Unit) {
                    Logger.d(TAG, "saveRingtone success")
                    // Stopping the ticker on both success and error ends the fake progress once
                    // the save thread returns.
                    progressDisposable.dispose()
                },
                fun(error: Throwable) {
                    Logger.e(TAG, "failed to create rxjava : ", error)
                    progressDisposable.dispose()
                }
            )

        mDisposables.add(saveDisposable)
    }

    /**
     * Writes the selected frame range to a new file, reloads it as a check, closes the save
     * dialog, then hands off to saveAfterRingtone on the same background thread.
     */
    private fun saveRingtoneCallable(editorSavePresenter: EditorSavePresenterModel) {

        // A null path means all 100 candidate names already exist.
        var outPath: String? =
            makeRingtoneFilename(editorSavePresenter.saveMediaType, editorSavePresenter.filename, ".m4a")
        if (outPath == null) {
            RxBus.send(
                RxEvent.EventEditorPresenter(
                    Constant.EVENT_PRESENTER_EDITOR_ERROR,
                    errMsg = ctx.resources.getString(R.string.err_no_unique_filename),
                    closeDialogType = Constant.DIALOG_TYPE_MEDIASAVE_LOADING
                )
            )
            return
        }
        // Written back into the model because saveAfterRingtone reads the final path from it.
        editorSavePresenter.filepath = outPath
        val outFile = File(outPath)

        var fallbackToWAV = false
        // The length is endFrame minus startFrame. For example, frames 100 to 400 write 300
        // frames. If soundFile is null, nothing is written and no exception is raised here.
        try {
            // Write the new file
            editorSavePresenter.soundFile?.WriteFile(
                outFile,
                editorSavePresenter.startFrame,
                editorSavePresenter.endFrame - editorSavePresenter.startFrame
            )
        } catch (e: Exception) {
            Logger.e(TAG, "failed to create m4a file : ", e)
            // log the error and try to create a .wav file instead
            if (outFile.exists()) {
                outFile.delete()
            }
            fallbackToWAV = true
        }

        var err = R.string.err_write
        // Try to create a .wav file if creating a .m4a file failed.
        if (fallbackToWAV) {
            // A fresh unique name is searched with the .wav extension, and filepath is overwritten
            // with it.
            outPath = makeRingtoneFilename(editorSavePresenter.saveMediaType, editorSavePresenter.filename, ".wav")
            if (outPath == null) {
                RxBus.send(
                    RxEvent.EventEditorPresenter(
                        Constant.EVENT_PRESENTER_EDITOR_ERROR,
                        errMsg = ctx.resources.getString(R.string.err_no_unique_filename),
                        closeDialogType = Constant.DIALOG_TYPE_MEDIASAVE_LOADING
                    )
                )
                return
            }
            editorSavePresenter.filepath = outPath
            val outFile2 = File(outPath)

            try {
                // create the .wav file
                editorSavePresenter.soundFile?.WriteWAVFile(
                    outFile2,
                    editorSavePresenter.startFrame,
                    editorSavePresenter.endFrame - editorSavePresenter.startFrame
                )
            } catch (e: Exception) {
                Logger.e(TAG, "failed to create wav file : ", e)
                // Creating both the .m4a and .wav files failed
                if (outFile2.exists()) {
                    outFile2.delete()
                }
                // The exception message is compared exactly with "No space left on device" to
                // choose err_no_space over err_write.
                err = if (e.message == "No space left on device") {
                    R.string.err_no_space
                } else {
                    R.string.err_write
                }
                RxBus.send(
                    RxEvent.EventEditorPresenter(
                        Constant.EVENT_PRESENTER_EDITOR_ERROR,
                        errMsg = ctx.resources.getString(err),
                        closeDialogType = Constant.DIALOG_TYPE_MEDIASAVE_LOADING
                    )
                )
                return
            }
        }

        // Try to load the new file to make sure it worked
        try {
            // The check reopens the written file with a listener that never asks to stop. Only an
            // exception counts as failure, and the returned SoundFile is discarded.
            SoundFile.create(outPath, object : SoundFile.ProgressListener {
                override fun reportProgress(progress: Double): Boolean {
                    return true
                }
            })

        } catch (e: Exception) {
            Logger.e(TAG, "failed to created file : ", e)
            RxBus.send(
                RxEvent.EventEditorPresenter(
                    Constant.EVENT_PRESENTER_EDITOR_ERROR,
                    errMsg = ctx.resources.getString(R.string.err_write),
                    closeDialogType = Constant.DIALOG_TYPE_MEDIASAVE_LOADING
                )
            )
            return
        }

        // The save dialog is closed before the MediaStore step, so any later error is shown
        // without it.
        RxBus.send(
            RxEvent.EventEditorPresenter(
                Constant.EVENT_PRESENTER_EDITOR_DIALOG_CLOSE,
                closeDialogType = Constant.DIALOG_TYPE_MEDIASAVE_LOADING
            )
        )

        saveAfterRingtone(editorSavePresenter)
    }

    /**
     * Registers the saved file as an audio item in MediaStore, sets the activity result to its
     * URI, and sends the event for the next screen step.
     */
    private fun saveAfterRingtone(editorSavePresenter: EditorSavePresenterModel) {
        Logger.d(TAG, "saveAfterRingtone() : $editorSavePresenter")

        val outPath = editorSavePresenter.filepath
        val outFile = File(outPath)
        val fileSize = outFile.length()

        // Make sure it's long enough
        if (fileSize <= 512) {
            outFile.delete()
            RxBus.send(
                RxEvent.EventEditorPresenter(
                    Constant.EVENT_PRESENTER_EDITOR_ERROR,
                    errMsg = ctx.resources.getString(R.string.err_too_small)
                )
            )
            return
        }

        // Insert it into the database
        val mimeType: String =
            if (editorSavePresenter.filepath.endsWith(".m4a")
            ) "audio/mp4a-latm"
            else if (editorSavePresenter.filepath.endsWith(".wav")
            ) "audio/wav"
            else "audio/mpeg"

        // The MIME type above comes from the extension: .m4a maps to audio/mp4a-latm, .wav to
        // audio/wav, and anything else to audio/mpeg.
        val artist = ctx.resources.getText(R.string.artist_name).toString()
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DATA, editorSavePresenter.filepath)
        values.put(MediaStore.MediaColumns.TITLE, editorSavePresenter.filename)
        values.put(MediaStore.MediaColumns.SIZE, fileSize)
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
        values.put(MediaStore.Audio.Media.ARTIST, artist)
        values.put(MediaStore.Audio.Media.DURATION, editorSavePresenter.duration)
        // For a known media type exactly one of the four flags is true. An unknown type leaves all
        // four false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, editorSavePresenter.saveMediaType == Constant.MEDIA_TYPE_RINGTONE)
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, editorSavePresenter.saveMediaType == Constant.MEDIA_TYPE_NOTIFICATION)
        values.put(MediaStore.Audio.Media.IS_ALARM, editorSavePresenter.saveMediaType == Constant.MEDIA_TYPE_ALARM)
        values.put(MediaStore.Audio.Media.IS_MUSIC, editorSavePresenter.saveMediaType == Constant.MEDIA_TYPE_MUSIC)

        // getContentUriForPath picks the internal or the external audio table depending on whether
        // the path lies in internal storage.
        val newUri = MediaStore.Audio.Media.getContentUriForPath(editorSavePresenter.filepath)

        // insert can return null, and that value is passed on as is. The next statement casts ctx
        // to EditorActivity, so the presenter must be built with that activity.
        val uri = ctx.contentResolver
            .insert(newUri, values)

        // Report the newly created file URI back to the caller.
        (ctx as EditorActivity).setResult(Activity.RESULT_OK, Intent().setData(uri))

        // If all we are doing is picking a ringtone, we're done.
        if (editorSavePresenter.wasGetContentIntent) {
            // When the editor was opened to pick content, setting the result is enough, and the
            // activity is simply closed.
            RxBus.send(
                RxEvent.EventEditorPresenter(
                    Constant.EVENT_PRESENTER_EDITOR_ACTIVITY_CLOSE
                )
            )
        } else {
            // There's nothing more to do with music or an alarm.  Show a
            // success message.
            if (editorSavePresenter.saveMediaType == Constant.MEDIA_TYPE_MUSIC ||
                editorSavePresenter.saveMediaType == Constant.MEDIA_TYPE_ALARM
            ) {

                // The success text travels in the errMsg field of the close event.
                RxBus.send(
                    RxEvent.EventEditorPresenter(
                        Constant.EVENT_PRESENTER_EDITOR_ACTIVITY_CLOSE,
                        errMsg = ctx.resources.getString(R.string.msg_saved_ok)
                    )
                )

            } else if (editorSavePresenter.saveMediaType == Constant.MEDIA_TYPE_NOTIFICATION) {

                // Notifications and ringtones each get their own event carrying the new URI. Any
                // other type falls into the ringtone branch.
                RxBus.send(
                    RxEvent.EventEditorPresenter(
                        Constant.EVENT_PRESENTER_EDITOR_MEDIA_SAVE_AFTER_NOTIFICATION,
                        saveUri = uri
                    )
                )

            } else {
                // This was a ringtone.

                RxBus.send(
                    RxEvent.EventEditorPresenter(
                        Constant.EVENT_PRESENTER_EDITOR_MEDIA_SAVE_AFTER_RINGTONE,
                        saveUri = uri
                    )
                )
            }
        }
    }

    /* Creates the ringtone filename.  Returns null if no unique name is found. */
    private fun makeRingtoneFilename(saveMediaType: Int, filename: String, extension: String): String? {
        // Picks a subdirectory under external storage by media type and strips the title to
        // letters and digits. It then returns the first of 100 candidate paths that cannot be
        // opened for reading, or null.
        Logger.d(TAG, "makeRingtoneFilename() : $filename : $extension")

        var subDir: String
        // Unknown media types share the music subdirectory.
        when (saveMediaType) {
            Constant.MEDIA_TYPE_RINGTONE -> subDir = "media/audio/ringmaker/ringtones/"
            Constant.MEDIA_TYPE_NOTIFICATION -> subDir = "media/audio/ringmaker/notifications/"
            Constant.MEDIA_TYPE_ALARM -> subDir = "media/audio/ringmaker/alarms/"
            Constant.MEDIA_TYPE_MUSIC -> subDir = "media/audio/ringmaker/music/"
            else -> subDir = "media/audio/ringmaker/music/"
        }

        val externalRootDir = Environment.getExternalStorageDirectory()
        var parentdir = externalRootDir.path
        // Keeps exactly one slash between the root and the subdirectory.
        if (!parentdir.endsWith("/")) {
            parentdir += "/"
        }

        var parentdirs = parentdir + subDir

        // Create the parent directory
        val parentDirFile = File(parentdirs)
        // The result of mkdirs is ignored; the isDirectory check below decides which directory is
        // used.
        parentDirFile.mkdirs()

        // If we can't write to that special path, try just writing
        // directly to the sdcard
        if (!parentDirFile.isDirectory) {
            // If the subdirectory could not be made, files go directly in the external storage
            // root.
            parentdirs = parentdir
        }

        // Turn the title into a filename
        var filename2 = ""
        // "My Song!" becomes "MySong". A title with no letters or digits gives names made only of
        // the extension, such as ".m4a" or "1.m4a".
        for (i in 0 until filename.length) {
            if (Character.isLetterOrDigit(filename[i])) {
                filename2 += filename[i]
            }
        }

        // Try to make the filename unique
        var path: String? = null
        // Candidates are "MySong.m4a", then "MySong1.m4a" through "MySong99.m4a".
        for (i in 0..99) {
            var testPath: String
            if (i > 0) {
                testPath = parentdirs + filename2 + i + extension
            } else {
                testPath = parentdirs + filename2 + extension
            }

            try {
                // Any exception on open, including a permission failure, counts as a free name.
                RandomAccessFile(File(testPath), "r").close()
            } catch (e: Exception) {
                // Good, the file didn't exist
                path = testPath
                break
            }

        }

        return path
    }

    /**
     * A monotonic clock in milliseconds. It is only ever used for differences between two
     * readings.
     */
    private fun getCurrentTime(): Long {
        return System.nanoTime() / 1000000
    }


}
