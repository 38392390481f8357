/*
 * Runs an audio editor screen that either loads a media file or records new audio through
 * EditorPresenter, draws the sound as a waveform with start and end markers, plays the chosen
 * range and saves it. Presenter progress and results, and every dialog button click, arrive as
 * RxBus events that rxBusEventListen dispatches on the main thread. The selection and the scroll
 * position are kept as waveform pixel fields (mStartPos, mEndPos, mOffset, mOffsetGoal). Touch,
 * key, button and text handlers change those fields, and updateDisplay turns them into waveform
 * parameters and marker margins, while a 100 ms timer copies them into the time text fields. After
 * a save, follow-up dialogs can make the file the default ringtone or notification sound, first
 * asking for the system write-settings permission, or pass it to a contact chooser.
 */
package com.bravivio.maker.colorring.ui.editor

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.widget.RelativeLayout
import android.widget.Toast

import com.bravivio.maker.colorring.R
import com.bravivio.maker.colorring.data.Constant
import com.bravivio.maker.colorring.data.model.EditorSavePresenterModel
import com.bravivio.maker.colorring.helper.Logger
import com.bravivio.maker.colorring.ringdroid.MarkerView
import com.bravivio.maker.colorring.ringdroid.SamplePlayer
import com.bravivio.maker.colorring.ringdroid.SongMetadataReader
import com.bravivio.maker.colorring.ringdroid.WaveformView
import com.bravivio.maker.colorring.ringdroid.soundfile.SoundFile
import com.bravivio.maker.colorring.rx.RxBus
import com.bravivio.maker.colorring.rx.RxEvent
import com.bravivio.maker.colorring.rx.registerInBus
import com.bravivio.maker.colorring.ui.BaseActivity
import com.bravivio.maker.colorring.ui.view.dialog.MediaLoadingDialog
import com.bravivio.maker.colorring.ui.view.dialog.MediaSaveAfterNotificationDialog
import com.bravivio.maker.colorring.ui.view.dialog.MediaSaveAfterRingtoneDialog
import com.bravivio.maker.colorring.ui.view.dialog.MediaSaveDialog
import com.bravivio.maker.colorring.ui.view.dialog.MediaSaveLoadingDialog
import com.bravivio.maker.colorring.ui.view.dialog.RecordAudioDialog
import com.bravivio.maker.colorring.util.Common
import com.tedpark.tedpermission.rx2.TedRx2Permission

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.math.BigDecimal
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_editor.*
import kotlinx.android.synthetic.clearFindViewByIdCache

/**
 * Serves as the presenter's view and as the listener of both marker views and the waveform view,
 * so the waveform* and marker* callbacks below are called by those views.
 */
class EditorActivity : BaseActivity<EditorContract.View, EditorPresenter>(), EditorContract.View, MarkerView.MarkerListener, WaveformView.WaveformListener {
    companion object {
        private const val TAG = "EditorActivity"

        /**
         * The plus and minus buttons step by this many seconds. It is passed through toString into
         * BigDecimal, so the step is exactly 0.01 rather than the nearest binary double.
         */
        private const val SELCTED_BLOCK_PLUS_MINUS_STEP = 0.01
    }

    /**
     * The presenter is built with this activity as its view, and it is subscribed only between
     * onResume and onPause.
     */
    override var mPresenter: EditorPresenter = EditorPresenter(this)

    /**
     * Holds the 100 ms interval subscription that runs updateMakerPosition; onDestroy disposes it.
     */
    private var mTimerDisposable: Disposable? = null

    /**
     * Holds the path taken from the intent data. The literal value "record" selects recording
     * instead of loading.
     */
    private var mMediaFilePath = ""
    /**
     * The title and artist come from SongMetadataReader when a file is loaded and are cleared when
     * recording; the title is put into the save dialog.
     */
    private var mMediaArtist = "";
    private var mMediaTitle = "";
    /**
     * Holds the media type picked in the save dialog, which is copied into the save model.
     */
    private var mSaveMediaType = 0

    private var mIsPlaying = false
    private var mMediaLoadingDialog: MediaLoadingDialog? = null
    private var mRecordAudioDialog: RecordAudioDialog? = null
    private var mMediaSaveDialog: MediaSaveDialog? = null
    private var mMediaSaveLoadingDialog: MediaSaveLoadingDialog? = null
    private var mMediaSaveAfterNotificationDialog: MediaSaveAfterNotificationDialog? = null
    private var mMediaSaveAfterRingtoneDialog: MediaSaveAfterRingtoneDialog? = null

    /**
     * A new SamplePlayer is built for each loaded or recorded SoundFile, and releasePlayer stops
     * and releases the old one first.
     */
    private var mMediaPlayer: SamplePlayer? = null
    private var mSoundFile: SoundFile? = null
    /**
     * Stays true while a marker is being moved by key presses, which stops waveformDraw from
     * easing the view toward mOffsetGoal; markerKeyUp and markerFocus clear it.
     */
    private var mKeyDown = false
    /**
     * The start, end and maximum are waveform pixels at the current zoom. mMaxPos stays 0 until a
     * sound file is set on the waveform, and trap keeps positions within 0..mMaxPos.
     */
    private var mStartPos = 0
    private var mEndPos = 0
    private var mMaxPos = 0
    /**
     * These hold the pixel last written into each time field by updateMakerPosition; -1 forces a
     * rewrite on the next timer tick.
     */
    private var mLastDisplayedStartPos = 0
    private var mLastDisplayedEndPos = 0
    /**
     * Marker insets and offsets in pixels, set in initDisplay from dp values multiplied by the
     * screen density.
     */
    private var mMarkerLeftInset = 0
    private var mMarkerRightInset = 0
    private var mMarkerTopOffset = 0
    private var mMarkerBottomOffset = 0
    /**
     * mOffset is the waveform pixel shown at the left edge. mOffsetGoal is the target that
     * updateDisplay moves mOffset toward a step at a time.
     */
    private var mOffset = 0
    private var mOffsetGoal = 0
    /**
     * Holds the fling velocity with its sign flipped; updateDisplay uses it to scroll and cuts it
     * by 80 per call until it reaches 0.
     */
    private var mFlingVelocity = 0
    /**
     * Marks the playback range in milliseconds; updateDisplay pauses once the player position
     * reaches mPlayEndMsec.
     */
    private var mPlayStartMsec = 0
    private var mPlayEndMsec = 0
    /**
     * Holds the measured waveform width, refreshed on every waveformDraw; half of it is used to
     * centre a pixel on screen.
     */
    private var mWidth = 0
    /**
     * Stays true from a waveform or marker touch start to its end. While it is set, updateDisplay
     * leaves mOffset alone and setOffsetGoalNoUpdate ignores new goals.
     */
    private var mTouchDragging = false
    /**
     * These keep the touch x and the positions at touch start, so that moves are applied as deltas
     * from where the drag began.
     */
    private var mTouchStart = 0f
    private var mTouchInitialOffset = 0
    private var mTouchInitialStartPos = 0
    private var mTouchInitialEndPos = 0
    /**
     * Records getCurrentTime at waveform touch start, so waveformTouchEnd can tell a tap (under
     * 300 ms) from a drag.
     */
    private var mWaveformTouchStartMsec: Long = 0
    private var mDensity = 0f
    /**
     * These record whether each marker is currently shown, so updateDisplay changes alpha only
     * when visibility flips.
     */
    private var mStartVisible = false
    private var mEndVisible = false
    private var mLastSelectedBlockLength = 0
    /**
     * Runs delayed work on the main thread: the display update after marker focus, the restore
     * after rotation and the revealing of markers.
     */
    private var mHandler: Handler? = null
    /**
     * This value is read from the launching intent and forwarded to the presenter in the save
     * model.
     */
    private var mWasGetContentIntent = false
    /**
     * Set when the user cancels while loading or recording is still running. The finish event that
     * follows then closes the activity instead of opening the sound.
     */
    private var mFinishActivity = false
    /**
     * The file info line is kept here so initDisplay can put it back after the layout is rebuilt
     * on a configuration change.
     */
    private var mMusicInfoTxt = ""

    /**
     * Registers the bus listeners first, so that events from a load or recording started later in
     * onCreate are received. Then it resets the state, reads the intent, builds the layout, starts
     * the position timer and chooses between loading and recording.
     */
    @SuppressLint("WrongConstant")
    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.d(TAG, "onCreate()")
        super.onCreate(savedInstanceState)
        rxBusEventListen()

        mMediaPlayer = null
        mIsPlaying = false
        mMediaLoadingDialog = null
        mRecordAudioDialog = null
        mMediaSaveDialog = null
        mMediaSaveLoadingDialog = null
        mMediaSaveAfterNotificationDialog = null
        mMediaSaveAfterRingtoneDialog = null
        mSoundFile = null
        mKeyDown = false
        // Because onCreate runs on the main thread, this Handler posts to the main looper.
        mHandler = Handler()
        mWasGetContentIntent = intent.getBooleanExtra("was_get_content_intent", false)
        mMediaFilePath = intent.data?.toString()?.replaceFirst("file://", "")?.replace("%20", " ") ?: ""

        initDisplay()

        if (mTimerDisposable == null || !mTimerDisposable!!.isDisposed) {
            mTimerDisposable?.dispose()
        }
        // The interval ticks on a new thread, and observeOn moves each tick to the main thread,
        // because updateMakerPosition writes to views.
        mTimerDisposable = Flowable.interval(100, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    updateMakerPosition()
                }

        // Any path other than "record" is loaded behind the progress dialog. "record" first needs
        // the RECORD_AUDIO permission.
        if (mMediaFilePath != "record") {
            showMediaLoadingDialog()
        } else {
            checkPermissionRecordAudio()
        }
    }

    /**
     * RxBus.unregister(this) is called before subscribing, and each subscription below is passed
     * to registerInBus with this activity; onDestroy calls RxBus.unregister(this) again. Every
     * handler observes on the main thread because the handlers touch views and dialogs.
     */
    @SuppressLint("WrongConstant")
    @Suppress("UNUSED_ANONYMOUS_PARAMETER")
    private fun rxBusEventListen() {
        RxBus.unregister(this)

        // Presenter events cover load and save progress, load and record completion carrying the
        // new SoundFile, errors that name a dialog to close, activity close requests and the
        // routing of a finished save to the matching follow-up dialog.
        RxBus.bus.ofType(RxEvent.EventEditorPresenter::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            Logger.d(TAG, "RxBus EventEditorPresenter : action(${it.action})")
                            if (it.action == Constant.EVENT_PRESENTER_EDITOR_MEDIA_LOADING) {
                                mMediaLoadingDialog?.setProgress(it.lodingProgress, it.lodingPercent)

                            } else if (it.action == Constant.EVENT_PRESENTER_EDITOR_MEDIA_LOADING_FINISH) {
                                // The old player is released before mSoundFile and the new
                                // SamplePlayer replace it.
                                releasePlayer();
                                mSoundFile = it.soundFile
                                mMediaPlayer = SamplePlayer(mSoundFile)

                                mMediaLoadingDialog?.closeDialog()
                                // loadingKeepGoing is false after a cancel. In that case the
                                // activity closes only if mFinishActivity was set by the loading
                                // dialog's cancel handler.
                                if (it.loadingKeepGoing) {
                                    finishOpeningSoundFile()
                                } else if (mFinishActivity) {
                                    activityClose()
                                }

                            } else if (it.action == Constant.EVENT_PRESENTER_EDITOR_RECORD_AUDIO) {
                                mRecordAudioDialog?.setTimer(it.recordProgress)

                            } else if (it.action == Constant.EVENT_PRESENTER_EDITOR_RECORD_AUDIO_FINISH) {
                                releasePlayer();
                                mSoundFile = it.soundFile
                                mMediaPlayer = SamplePlayer(mSoundFile)

                                mRecordAudioDialog?.closeDialog()
                                // Recording completion checks only mFinishActivity, which the
                                // record dialog's cancel sets while recording is running.
                                if (mFinishActivity) {
                                    activityClose()
                                } else {
                                    finishOpeningSoundFile()
                                }
                            } else if (it.action == Constant.EVENT_PRESENTER_EDITOR_ERROR) {
                                // closeDialogType selects which of three dialogs to close before
                                // the error toast. isCloseActivity decides whether the screen is
                                // left as well.
                                if (it.closeDialogType == Constant.DIALOG_TYPE_MEDIALOADING) {
                                    mMediaLoadingDialog?.closeDialog()
                                } else if (it.closeDialogType == Constant.DIALOG_TYPE_RECORDAUDIO) {
                                    mRecordAudioDialog?.closeDialog()
                                } else if (it.closeDialogType == Constant.DIALOG_TYPE_MEDIASAVE_LOADING)  {
                                    mMediaSaveLoadingDialog?.closeDialog()
                                }

                                Toast.makeText(this, it.errMsg, Toast.LENGTH_SHORT).show()

                                if (it.isCloseActivity) {
                                    activityClose()
                                }

                            } else if (it.action == Constant.EVENT_PRESENTER_EDITOR_DIALOG_CLOSE) {
                                if (it.closeDialogType == Constant.DIALOG_TYPE_MEDIASAVE_LOADING) {
                                    mMediaSaveLoadingDialog?.closeDialog()
                                }

                            } else if (it.action == Constant.EVENT_PRESENTER_EDITOR_ACTIVITY_CLOSE) {
                                // An empty errMsg closes the screen without a toast.
                                if (it.errMsg.isNotEmpty()) {
                                    Toast.makeText(this, it.errMsg, Toast.LENGTH_SHORT).show()
                                }
                                activityClose()

                            } else if (it.action == Constant.EVENT_PRESENTER_EDITOR_MEDIA_SAVE_AFTER_NOTIFICATION) {
                                showMediaSaveAfterNotificationDialog(it.saveUri)

                            } else if (it.action == Constant.EVENT_PRESENTER_EDITOR_MEDIA_SAVE_AFTER_RINGTONE) {
                                showMediaSaveAfterRingtoneDialog(it.saveUri)

                            } else if (it.action == Constant.EVENT_PRESENTER_EDITOR_MEDIA_SAVE_LOADING) {
                                mMediaSaveLoadingDialog?.setProgress(it.lodingProgress)

                            }
                        }
                )
                .apply {
                    registerInBus(this@EditorActivity)
                }

        // Start begins recording. Stop clears isRecordingKeepGoing, so the presenter finishes and
        // sends RECORD_AUDIO_FINISH. Cancel during recording does the same and also sets
        // mFinishActivity, so that finish event closes the screen; cancel when not recording
        // closes at once.
        RxBus.bus.ofType(RxEvent.EventRecordAudioDialog::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            Logger.d(TAG, "RxBus EventRecordAudioDialog : action(${it.action})")
                            if (it.action == Constant.EVENT_RECORDAUDIO_DIALOG_START_CLICK) {
                                startRecordAudio()

                            } else if (it.action == Constant.EVENT_RECORDAUDIO_DIALOG_STOP_CLICK) {
                                mPresenter.isRecordingKeepGoing = false

                            } else if (it.action == Constant.EVENT_RECORDAUDIO_DIALOG_CANCEL_CLICK) {
                                if (mPresenter.isRecordingKeepGoing) {
                                    mPresenter.isRecordingKeepGoing = false
                                    mFinishActivity = true
                                } else {
                                    mRecordAudioDialog?.closeDialog()
                                    activityClose()
                                }
                            }
                        }
                )
                .apply {
                    registerInBus(this@EditorActivity)
                }

        // Cancelling the load clears the presenter flag and sets mFinishActivity. The later
        // LOADING_FINISH event, with loadingKeepGoing false, then closes the activity.
        RxBus.bus.ofType(RxEvent.EventMediaLoadingDialog::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            Logger.d(TAG, "RxBus EventMediaLoadingDialog : action(${it.action})")
                            if (it.action == Constant.EVENT_MEDIALOADING_DIALOG_CANCEL_CLICK) {
                                mPresenter.isLoadingKeepGoing = false
                                mFinishActivity = true
                            }
                        }
                )
                .apply {
                    registerInBus(this@EditorActivity)
                }

        RxBus.bus.ofType(RxEvent.EventMediaSaveDialog::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            Logger.d(TAG, "RxBus EventMediaSaveDialog : action(${it.action})")
                            if (it.action == Constant.EVENT_MEDIASAVE_DIALOG_CANCEL_CLICK) {
                                mMediaSaveDialog?.closeDialog()
                            } else if (it.action == Constant.EVENT_MEDIASAVE_DIALOG_SAVE_CLICK) {
                                mMediaSaveDialog?.closeDialog()

                                // The media type must be stored before showMediaSaveLoadingDialog,
                                // which copies it into the save model.
                                mSaveMediaType = it.mediaType
                                showMediaSaveLoadingDialog(it.filename)
                            }
                        }
                )
                .apply {
                    registerInBus(this@EditorActivity)
                }

        RxBus.bus.ofType(RxEvent.EventMediaSaveLoadingDialog::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            Logger.d(TAG, "RxBus EventMediaSaveLoadingDialog : action(${it.action})")
                            if (it.action == Constant.EVENT_MEDIASAVE_LOADING_DIALOG_CANCEL_CLICK) {
                                mMediaSaveLoadingDialog?.closeDialog()
                            }
                        }
                )
                .apply {
                    registerInBus(this@EditorActivity)
                }

        RxBus.bus.ofType(RxEvent.EventMediaSaveAfterNotificationDialog::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            Logger.d(TAG, "RxBus EventMediaSaveAfterNotificationDialog : action(${it.action})")
                            if (it.action == Constant.EVENT_MEDIASAVE_AFTER_NOTIFICATION_DIALOG_CANCEL_CLICK) {
                                mMediaSaveAfterNotificationDialog?.closeDialog()
                                activityClose()

                            } else if (it.action == Constant.EVENT_MEDIASAVE_AFTER_NOTIFICATION_DIALOG_DEFAULT_NOTIFICATION_CLICK) {
                                // The call with false serves as a check. When it fails, the URI is
                                // parked in mTmpSaveUri and the call is repeated with true under
                                // the same request code. The outcome is handled by
                                // onActivityResult or onRequestPermissionsResult.
                                if (Common.chkSystemWritePermission(this, Constant.REQUEST_CODE_PERMISSION_WRITE_SETTINGS_NOTIFICATION, false)) {
                                    setDefaultNotification(it.saveUri)

                                } else {
                                    mTmpSaveUri = it.saveUri
                                    Common.chkSystemWritePermission(this, Constant.REQUEST_CODE_PERMISSION_WRITE_SETTINGS_NOTIFICATION, true)
                                }
                            }
                        }
                )
                .apply {
                    registerInBus(this@EditorActivity)
                }

        RxBus.bus.ofType(RxEvent.EventMediaSaveAfterRingtoneDialog::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            Logger.d(TAG, "RxBus EventMediaSaveAfterRingtoneDialog : action(${it.action})")
                            if (it.action == Constant.EVENT_MEDIASAVE_AFTER_RINGTONE_DIALOG_CANCEL_CLICK) {
                                mMediaSaveAfterRingtoneDialog?.closeDialog()
                                activityClose()

                            } else if (it.action == Constant.EVENT_MEDIASAVE_AFTER_RINGTONE_DIALOG_DEFAULT_RINGTONE_CLICK) {
                                // Follows the same check, park and retry pattern as the
                                // notification branch, using the ringtone request code.
                                if (Common.chkSystemWritePermission(this, Constant.REQUEST_CODE_PERMISSION_WRITE_SETTINGS_RINGTONE, false)) {
                                    setDefaultRingtone(it.saveUri)

                                } else {
                                    mTmpSaveUri = it.saveUri
                                    Common.chkSystemWritePermission(this, Constant.REQUEST_CODE_PERMISSION_WRITE_SETTINGS_RINGTONE, true)
                                }
                            } else if (it.action == Constant.EVENT_MEDIASAVE_AFTER_RINGTONE_DIALOG_ASSIGN_CONTACT_CLICK) {
                                Logger.d(TAG, "it.saveUri : ${it.saveUri}")
                                mMediaSaveAfterRingtoneDialog?.closeDialog()
                                activityClose()

                                // checkPermissionContacts requests both contact permissions and,
                                // once they are granted, opens the chooser with the saved URI.
                                checkPermissionContacts(it.saveUri)
                            }
                        }
                )
                .apply {
                    registerInBus(this@EditorActivity)
                }
    }

    /**
     * Requests RECORD_AUDIO through TedRx2Permission. A grant shows the record dialog; a denial or
     * an error closes the screen. The subscription is not kept, hence the CheckResult suppression.
     */
    @SuppressLint("CheckResult")
    private fun checkPermissionRecordAudio() {
        TedRx2Permission.with(this)
                .setDeniedMessage(R.string.ted_denied_message)
                .setPermissions(Manifest.permission.RECORD_AUDIO)
                .request()
                .subscribe(
                        { tedPermissionResult ->
                            if (tedPermissionResult.isGranted) {
                                showRecordAudioDialog()
                            } else {
                                activityClose()
                            }
                        },
                        { throwable ->
                            Logger.e(TAG, "checkPermissionRecordAudio error", throwable)
                            activityClose()
                        }
                )
    }

    /**
     * Requests WRITE_CONTACTS and READ_CONTACTS together. The chooser opens only when the combined
     * result is granted, and otherwise the screen closes.
     */
    @SuppressLint("CheckResult")
    private fun checkPermissionContacts(saveUri: Uri?) {
        TedRx2Permission.with(this)
                .setDeniedMessage(R.string.ted_denied_message)
                .setPermissions(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS)
                .request()
                .subscribe(
                        { tedPermissionResult ->
                            if (tedPermissionResult.isGranted) {
                                startChooseContactActivity(saveUri)
                            } else {
                                activityClose()
                            }
                        },
                        { throwable ->
                            Logger.e(TAG, "checkPermissionContacts error", throwable)
                            activityClose()
                        }
                )

    }

    override fun onResume() {
        super.onResume()
        // Presenter work is tied to the resumed state: subscribe here, unSubscribe in onPause.
        mPresenter.subscribe()
    }

    override fun onPause() {
        super.onPause()
        mPresenter.unSubscribe()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        Logger.d(TAG, "onBackPressed()")
    }

    /**
     * Installs editor_toolbar as the action bar with a fixed title and no up arrow; initDisplay
     * calls this after each setContentView.
     */
    private fun initToolBar() {
        Logger.d(TAG, "initToolBar()")
        setSupportActionBar(editor_toolbar)
        supportActionBar?.setTitle(R.string.editor_name)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)

    }

    /**
     * The bus is unregistered first, so no late event reaches views being torn down. The two flags
     * are then cleared so the presenter stops any load or recording, before the dialogs and the
     * player are released.
     */
    override fun onDestroy() {
        Logger.d(TAG, "onDestroy()")
        RxBus.unregister(this)

        mTimerDisposable?.dispose()

        mPresenter.isLoadingKeepGoing = false
        mPresenter.isRecordingKeepGoing = false

        releaseDialog()
        releasePlayer()

        super.onDestroy()
    }

    /**
     * Dismisses every dialog that exists and drops each reference.
     */
    private fun releaseDialog() {
        Logger.d(TAG, "releaseDialog()")
        mMediaLoadingDialog?.dismiss()
        mMediaLoadingDialog = null
        mRecordAudioDialog?.dismiss()
        mRecordAudioDialog = null
        mMediaSaveDialog?.dismiss()
        mMediaSaveDialog = null
        mMediaSaveLoadingDialog?.dismiss()
        mMediaSaveLoadingDialog = null
        mMediaSaveAfterNotificationDialog?.dismiss()
        mMediaSaveAfterNotificationDialog = null
        mMediaSaveAfterRingtoneDialog?.dismiss()
        mMediaSaveAfterRingtoneDialog = null
    }

    /**
     * The player is stopped only when it is playing or paused, and it is then released and
     * dropped.
     */
    private fun releasePlayer() {
        Logger.d(TAG, "releasePlayer()")
        if (mMediaPlayer != null) {
            if (mMediaPlayer?.isPlaying == true || mMediaPlayer?.isPaused == true) {
                mMediaPlayer?.stop()
            }
            mMediaPlayer?.release()
            mMediaPlayer = null
        }
    }

    /**
     * All exits from the editor go through this method.
     */
    private fun activityClose() {
        Logger.d(TAG, "activityClose()")
        finish()
    }

    /**
     * Holds the saved URI while the write-settings permission is being requested; each result
     * branch clears it.
     */
    private var mTmpSaveUri: Uri? = null
    /**
     * The contact chooser's result always closes the screen. For the write-settings codes the
     * permission is checked again rather than read from resultCode, and the parked URI is applied
     * only if it is still set.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, dataIntent: Intent?) {
        Logger.d(TAG, "onActivityResult() : $requestCode : $resultCode")

        when (requestCode) {
            Constant.REQUEST_CODE_CHOOSE_CONTACT -> {
                activityClose()
            }

            Constant.REQUEST_CODE_PERMISSION_WRITE_SETTINGS_RINGTONE -> {
                if (Common.chkSystemWritePermission(this, Constant.REQUEST_CODE_PERMISSION_WRITE_SETTINGS_RINGTONE, false) && mTmpSaveUri != null) {
                    this.setDefaultRingtone(mTmpSaveUri!!)
                } else {
                    mMediaSaveAfterNotificationDialog?.closeDialog()
                    activityClose()
                }

                mTmpSaveUri = null
            }

            Constant.REQUEST_CODE_PERMISSION_WRITE_SETTINGS_NOTIFICATION -> {
                if (Common.chkSystemWritePermission(this, Constant.REQUEST_CODE_PERMISSION_WRITE_SETTINGS_NOTIFICATION, false) && mTmpSaveUri != null) {
                    this.setDefaultNotification(mTmpSaveUri!!)
                } else {
                    mMediaSaveAfterNotificationDialog?.closeDialog()
                    activityClose()
                }

                mTmpSaveUri = null
            }
        }
    }

    /**
     * Handles the same two write-settings request codes when they come back as a runtime
     * permission result: a grant applies the parked URI as the default sound, and otherwise the
     * dialog closes and the screen is left.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        Logger.d(TAG, "onRequestPermissionsResult() : $requestCode : $permissions : $grantResults")
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            Constant.REQUEST_CODE_PERMISSION_WRITE_SETTINGS_RINGTONE -> {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setDefaultRingtone(mTmpSaveUri!!)
                } else {
                    mMediaSaveAfterNotificationDialog?.closeDialog()
                    activityClose()
                }

                mTmpSaveUri = null
            }

            Constant.REQUEST_CODE_PERMISSION_WRITE_SETTINGS_NOTIFICATION -> {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setDefaultNotification(mTmpSaveUri!!)
                } else {
                    mMediaSaveAfterNotificationDialog?.closeDialog()
                    activityClose()
                }

                mTmpSaveUri = null
            }
        }
    }

    /**
     * The zoom level is read before initDisplay replaces the layout and its waveform view. After
     * 500 ms the start marker is focused, the zoom is restored, the heights are recomputed for the
     * density and the display is refreshed.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        Logger.d(TAG, "onConfigurationChanged()")
        val saveZoomLevel = editor_waveform.getZoomLevel()
        super.onConfigurationChanged(newConfig)
        initDisplay()

        mHandler?.postDelayed(
                {
                    editor_startmarker.requestFocus()
                    markerFocus(editor_startmarker)

                    editor_waveform.setZoomLevel(saveZoomLevel)
                    editor_waveform.recomputeHeights(mDensity)

                    updateDisplay()
                }, 500)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        Logger.d(TAG, "onCreateOptionsMenu()")

        // Both toolbar icons are tinted with the toolbar text colour using SRC_IN, so only the
        // colour of each drawable's shape is replaced.
        menuInflater.inflate(R.menu.menu_edit, menu)
        menu.findItem(R.id.action_save).apply {
            val drawable = ResourcesCompat.getDrawable(resources, R.drawable.ic_file_download_black_32dp, null)

            drawable?.setColorFilter(ContextCompat.getColor(this@EditorActivity, R.color.colorTextToolBar), PorterDuff.Mode.SRC_IN)
            setIcon(drawable)
        }
        menu.findItem(R.id.action_reset).apply {
            val drawable = ResourcesCompat.getDrawable(resources, R.drawable.ic_refresh_black_32dp, null)

            drawable?.setColorFilter(ContextCompat.getColor(this@EditorActivity, R.color.colorTextToolBar), PorterDuff.Mode.SRC_IN)
            setIcon(drawable)
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        Logger.d(TAG, "onPrepareOptionsMenu()")
        super.onPrepareOptionsMenu(menu)

        // Save and reset are always shown.
        menu.findItem(R.id.action_save).isVisible = true
        menu.findItem(R.id.action_reset).isVisible = true

        return true
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        Logger.d(TAG, "onOptionsItemSelected() : ${item.itemId}")

        return when (item.itemId) {
            R.id.action_reset -> {
                // Reset puts the selection back to 0–15 s and eases the view to the start. The time
                // fields are rewritten on the next tick even where they were typed over.
                resetSelectedBlockPositions()
                mLastDisplayedStartPos = -1
                mLastDisplayedEndPos = -1
                mOffsetGoal = 0
                updateDisplay()

                true
            }
            R.id.action_save -> {
                showMediaSaveDialog()

                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Space calls playerPlay from the selection start, which pauses instead if playback is already
     * running.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        Logger.d(TAG, "onKeyDown() : $keyCode")

        // Play
        if (keyCode == KeyEvent.KEYCODE_SPACE) {
            playerPlay(mStartPos)
            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    /**
     * Writes the saved URI as the system default ringtone through RingtoneManager, closes the
     * dialog and the screen, then shows the confirmation toast.
     */
    private fun setDefaultRingtone(saveUri: Uri?) {
        Logger.d(TAG, "setDefaultRingtone : $saveUri")
        RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, saveUri)
        mMediaSaveAfterNotificationDialog?.closeDialog()
        activityClose()

        Toast.makeText(this, R.string.msg_saved_default_ringtone, Toast.LENGTH_SHORT).show()
    }

    /**
     * Writes the saved URI as the system default notification sound and otherwise matches
     * setDefaultRingtone.
     */
    private fun setDefaultNotification(saveUri: Uri?) {
        Logger.d(TAG, "setDefaultRingtone : $saveUri")
        RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION, saveUri)
        mMediaSaveAfterNotificationDialog?.closeDialog()
        activityClose()

        Toast.makeText(this, R.string.msg_saved_default_notification, Toast.LENGTH_SHORT).show()
    }

    /**
     * Each path into updateDisplay ends in editor_waveform.invalidate(). If the waveform calls
     * this as it draws, easing, playback and fling therefore keep advancing one step per frame
     * until none of the three conditions holds.
     */
    override fun waveformDraw() {
        mWidth = editor_waveform.measuredWidth
        if (mOffsetGoal != mOffset && !mKeyDown) {
            updateDisplay()
        } else if (mIsPlaying) {
            updateDisplay()
        } else if (mFlingVelocity != 0) {
            updateDisplay()
        }
    }

    /**
     * A new touch stops any fling and records where the touch started and what the offset was at
     * that moment.
     */
    override fun waveformTouchStart(x: Float) {
        mTouchDragging = true
        mTouchStart = x
        mTouchInitialOffset = mOffset
        mFlingVelocity = 0
        mWaveformTouchStartMsec = getCurrentTime()
    }

    override fun waveformTouchMove(x: Float) {
        // Moving the finger left scrolls right. For example, a start x of 200, an initial offset
        // of 100 and a current x of 150 give an offset of 150, which trap then keeps within
        // 0..mMaxPos.
        mOffset = trap((mTouchInitialOffset + (mTouchStart - x)).toInt())
        updateDisplay()
    }

    override fun waveformTouchEnd() {
        mTouchDragging = false
        mOffsetGoal = mOffset

        // Touches shorter than 300 ms are treated as taps. The tapped waveform pixel is the touch
        // x plus the offset, so x 120 at offset 400 means pixel 520.
        val elapsedMsec = getCurrentTime() - mWaveformTouchStartMsec

        if (elapsedMsec < 300) {
            if (mIsPlaying) {
                val seekMsec = editor_waveform.pixelsToMillisecs((mTouchStart + mOffset).toInt())

                // A tap outside the running range, from mPlayStartMsec to mPlayEndMsec minus 1,
                // pauses. A tap inside it seeks.
                if (mPlayStartMsec > seekMsec || mPlayEndMsec - 1 < seekMsec) {
                    playerPause()

                } else {
                    mMediaPlayer?.seekTo(seekMsec)
                }
            } else {
                playerPlay((mTouchStart + mOffset).toInt())
            }
        }
    }

    override fun waveformFling(vx: Float) {
        mTouchDragging = false
        mOffsetGoal = mOffset
        // The sign is flipped because a leftward fling must increase the offset; updateDisplay
        // then applies and decays the velocity.
        mFlingVelocity = (-vx).toInt()
        updateDisplay()
    }

    /**
     * Zooming changes how many pixels each second takes, so the start, end, maximum and offset are
     * read back from the waveform after it has rescaled them.
     */
    override fun waveformZoomIn() {
        editor_waveform.zoomIn()

        mStartPos = editor_waveform.start
        mEndPos = editor_waveform.end
        mMaxPos = editor_waveform.maxPos()
        mOffset = editor_waveform.offset
        mOffsetGoal = mOffset

        updateDisplay()
    }

    override fun waveformZoomOut() {
        editor_waveform.zoomOut()

        mStartPos = editor_waveform.start
        mEndPos = editor_waveform.end
        mMaxPos = editor_waveform.maxPos()
        mOffset = editor_waveform.offset
        mOffsetGoal = mOffset

        updateDisplay()
    }

    /**
     * Both positions are captured because dragging the start marker moves the whole selection.
     */
    override fun markerTouchStart(marker: MarkerView, x: Float) {
        mTouchDragging = true
        mTouchStart = x
        mTouchInitialStartPos = mStartPos
        mTouchInitialEndPos = mEndPos
    }

    override fun markerTouchMove(marker: MarkerView, x: Float) {
        val delta = x - mTouchStart

        // The start marker moves start and end by the same delta, and each is clamped on its own.
        // With start 100, end 300, mMaxPos 350 and a delta of +80, start becomes 180 and end 350.
        if (marker === editor_startmarker) {
            mStartPos = trap((mTouchInitialStartPos + delta).toInt())
            mEndPos = trap((mTouchInitialEndPos + delta).toInt())

        } else {
            // The end marker moves only the end, and never before the start.
            mEndPos = trap((mTouchInitialEndPos + delta).toInt())

            if (mEndPos < mStartPos) {
                mEndPos = mStartPos
            }
        }

        updateDisplay()
    }

    /**
     * On release the view is set to scroll toward a position that centres the marker just moved.
     */
    override fun markerTouchEnd(marker: MarkerView) {
        mTouchDragging = false
        if (marker === editor_startmarker) {
            setOffsetGoalStart()

        } else {
            setOffsetGoalEnd()
        }
    }

    /**
     * Moves a marker left by velocity pixels from a key press. The end is shifted by the distance
     * the start actually moved after trap, so with start 5 and velocity 10 the start becomes 0 and
     * the end moves 5.
     */
    override fun markerLeft(marker: MarkerView, velocity: Int) {
        mKeyDown = true

        if (marker === editor_startmarker) {
            val saveStart = mStartPos
            mStartPos = trap(mStartPos - velocity)
            mEndPos = trap((mEndPos - (saveStart - mStartPos)))
            setOffsetGoalStart()
        }

        if (marker === editor_endmarker) {
            // When the end sits on the start, moving the end left drags the start with it, so the
            // end never passes the start.
            if (mEndPos == mStartPos) {
                mStartPos = trap(mStartPos - velocity)
                mEndPos = mStartPos

            } else {
                mEndPos = trap(mEndPos - velocity)
            }
            setOffsetGoalEnd()
        }

        updateDisplay()
    }

    /**
     * Moves a marker right from a key press, capping each position at mMaxPos. The end follows the
     * start by the amount the start actually moved.
     */
    override fun markerRight(marker: MarkerView, velocity: Int) {
        mKeyDown = true

        if (marker === editor_startmarker) {
            val saveStart = mStartPos
            mStartPos += velocity
            if (mStartPos > mMaxPos) {
                mStartPos = mMaxPos
            }
            mEndPos += (mStartPos - saveStart)
            if (mEndPos > mMaxPos) {
                mEndPos = mMaxPos
            }

            setOffsetGoalStart()
        }

        if (marker === editor_endmarker) {
            mEndPos += velocity
            if (mEndPos > mMaxPos) {
                mEndPos = mMaxPos
            }

            setOffsetGoalEnd()
        }

        updateDisplay()
    }

    /**
     * Releasing the key lets waveformDraw resume easing toward the offset goal.
     */
    override fun markerKeyUp() {
        mKeyDown = false
        updateDisplay()
    }

    override fun markerDraw() {
    }

    /**
     * Sets an offset goal that centres the focused marker. Any marker other than the start marker,
     * including null, is treated as the end marker.
     */
    override fun markerFocus(marker: MarkerView?) {
        mKeyDown = false
        if (marker === editor_startmarker) {
            setOffsetGoalStartNoUpdate()

        } else {
            setOffsetGoalEndNoUpdate()
        }

        // Delay updating the display because if this focus was in
        // response to a touch event, we want to receive the touch
        // event too before updating the display.
        mHandler?.postDelayed(
                {
                    updateDisplay()
                }, 100)
    }

    override fun markerEnter(marker: MarkerView) {
    }

    /**
     * Rebuilds the whole screen from the layout and wires every control. It runs from onCreate and
     * again on each configuration change, so it restores the state kept in fields.
     */
    private fun initDisplay() {
        Logger.d(TAG, "initDisplay()")
        setContentView(R.layout.activity_editor)
        // The synthetic view properties would still name the views of a layout replaced on rotation.
        clearFindViewByIdCache()
        initToolBar()

        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        mDensity = metrics.density

        // dp values are turned into pixels; at density 2.0 the left inset is 92 px.
        mMarkerLeftInset = (46 * mDensity).toInt()
        mMarkerRightInset = (48 * mDensity).toInt()
        mMarkerTopOffset = (10 * mDensity).toInt()
        mMarkerBottomOffset = (10 * mDensity).toInt()

        // One watcher serves both fields and acts only on the field that has focus. Text written
        // by the timer, or by the plus and minus buttons after they move focus to a marker,
        // therefore does not loop back into the positions.
        editor_sb_start_etxt.addTextChangedListener(mStartEndPositionTextWatcher)
        editor_sb_end_etxt.addTextChangedListener(mStartEndPositionTextWatcher)

        editor_music_info.text = mMusicInfoTxt

        editor_play_btn.setOnClickListener {
            playerPlay(mStartPos)
        }

        editor_rewind_btn.setOnClickListener {
            Logger.d(TAG, "editor_rewind_btn click")
            if (mIsPlaying) {
                // Rewind jumps back 5 seconds but not before the start of the playing range. When
                // nothing is playing, it focuses the start marker, which scrolls to it.
                var newPos = (mMediaPlayer?.currentPosition ?: 0) - 5000
                if (newPos < mPlayStartMsec) {
                    newPos = mPlayStartMsec
                }
                mMediaPlayer?.seekTo(newPos)

            } else {
                editor_startmarker.requestFocus()
                markerFocus(editor_startmarker)
            }
        }

        editor_ffwd_btn.setOnClickListener {
            Logger.d(TAG, "editor_ffwd_btn click")
            if (mIsPlaying) {
                // Fast forward jumps 5 seconds but not past mPlayEndMsec. When nothing is playing,
                // it focuses the end marker.
                var newPos = (mMediaPlayer?.currentPosition ?: 0) + 5000
                if (newPos > mPlayEndMsec) {
                    newPos = mPlayEndMsec
                }
                mMediaPlayer?.seekTo(newPos)

            } else {
                editor_endmarker.requestFocus()
                markerFocus(editor_endmarker)
            }
        }

        editor_sb_start_label.setOnClickListener {
            Logger.d(TAG, "editor_sb_start_label click")
            if (mIsPlaying) {
                // While playing, tapping the start label moves the selection start to the current
                // playback position.
                mStartPos = editor_waveform.millisecsToPixels(mMediaPlayer?.currentPosition ?: 0)
                updateDisplay()
            }
        }

        editor_sb_end_lable.setOnClickListener {
            Logger.d(TAG, "editor_sb_end_lable click")
            if (mIsPlaying) {
                // While playing, tapping the end label moves the selection end to the current
                // playback position and pauses.
                mEndPos = editor_waveform.millisecsToPixels(mMediaPlayer?.currentPosition ?: 0)
                updateDisplay()
                playerPause()
            }
        }

        // Works on the seconds in the text fields with BigDecimal, then converts the result back
        // to pixels. Focus moves to the start marker first, so setText does not fire the watcher.
        // A start of 0.00 stays at 0.00, and the new start is never shown past the end value.
        editor_sb_start_minus_btn.setOnClickListener {
            editor_startmarker.requestFocus()
            markerFocus(editor_startmarker)

            val s = BigDecimal(editor_sb_start_etxt.text.toString())
            val e = BigDecimal(editor_sb_end_etxt.text.toString())
            var newStart = s.subtract(BigDecimal(SELCTED_BLOCK_PLUS_MINUS_STEP.toString()))
            if (newStart <= BigDecimal.valueOf(0)) {
                newStart = BigDecimal(0.0.toString())
            }

            editor_sb_start_etxt.setText(String.format(Locale.US, "%.2f", if (newStart > e) e else newStart))

            mStartPos = editor_waveform.secondsToPixels(editor_sb_start_etxt.text.toString().toDouble())
            updateSelectedBlockLength()
        }

        editor_sb_start_plus_btn.setOnClickListener {
            editor_startmarker.requestFocus()
            markerFocus(editor_startmarker)

            val s = BigDecimal(editor_sb_start_etxt.text.toString())
            val e = BigDecimal(editor_sb_end_etxt.text.toString())
            var newStart = s.add(BigDecimal(SELCTED_BLOCK_PLUS_MINUS_STEP.toString()))
            if (newStart <= BigDecimal.valueOf(0)) {
                newStart = BigDecimal.valueOf(0)
            }
            // On the plus side the start is also capped at the file length in seconds, and then at
            // the end value. With start and end both 5.00, plus leaves the start at 5.00.
            if (newStart > BigDecimal(editor_waveform.pixelsToSeconds(mMaxPos).toString())) {
                newStart = BigDecimal(editor_waveform.pixelsToSeconds(mMaxPos).toString())
            }

            editor_sb_start_etxt.setText(String.format(Locale.US, "%.2f", if (newStart > e) e else newStart))

            mStartPos = editor_waveform.secondsToPixels(editor_sb_start_etxt.text.toString().toDouble())
            updateSelectedBlockLength()
        }

        editor_sb_end_minus_btn.setOnClickListener {
            editor_endmarker.requestFocus()
            markerFocus(editor_endmarker)

            val s = BigDecimal(editor_sb_start_etxt.text.toString())
            val e = BigDecimal(editor_sb_end_etxt.text.toString())
            // Lowers the end by 0.01 s, stopping at 0 and never going below the start shown in the
            // start field.
            var newEnd = e.subtract(BigDecimal(SELCTED_BLOCK_PLUS_MINUS_STEP.toString()))
            if (newEnd <= BigDecimal.valueOf(0)) {
                newEnd = BigDecimal(0.0.toString())
            }

            editor_sb_end_etxt.setText(String.format(Locale.US, "%.2f", if (s > newEnd) s else newEnd))

            mEndPos = editor_waveform.secondsToPixels(editor_sb_end_etxt.text.toString().toDouble())
            updateSelectedBlockLength()
        }

        editor_sb_end_plus_btn.setOnClickListener {
            editor_endmarker.requestFocus()
            markerFocus(editor_endmarker)

            val s = BigDecimal(editor_sb_start_etxt.text.toString())
            val e = BigDecimal(editor_sb_end_etxt.text.toString())
            var newEnd = e.add(BigDecimal(SELCTED_BLOCK_PLUS_MINUS_STEP.toString()))
            if (newEnd <= BigDecimal.valueOf(0)) {
                newEnd = BigDecimal.valueOf(0)
            }
            // Raises the end by 0.01 s, capped at the file length; the end shown is never less
            // than the start.
            if (newEnd > BigDecimal(editor_waveform.pixelsToSeconds(mMaxPos).toString())) {
                newEnd = BigDecimal(editor_waveform.pixelsToSeconds(mMaxPos).toString())
            }

            editor_sb_end_etxt.setText(String.format(Locale.US, "%.2f", if (s > newEnd) s else newEnd))

            mEndPos = editor_waveform.secondsToPixels(editor_sb_end_etxt.text.toString().toDouble())
            updateSelectedBlockLength()
        }

        // After zooming, the start marker is focused so the view centres on it.
        editor_zoom_in.setOnClickListener {
            waveformZoomIn()
            editor_startmarker.requestFocus()
            markerFocus(editor_startmarker)
        }

        editor_zoom_out.setOnClickListener {
            waveformZoomOut()
            editor_startmarker.requestFocus()
            markerFocus(editor_startmarker)
        }

        editor_save.setOnClickListener {
            showMediaSaveDialog()
        }

        // The play button icon reflects mIsPlaying, which keeps its value across a rebuilt layout.
        togglePlayPauseBtn()

        editor_waveform.setListener(this)

        // The -1 sentinels force the time fields to be rewritten. On first creation mSoundFile is
        // null and mMaxPos stays 0 until finishOpeningSoundFile runs; after a rotation the
        // existing sound is attached to the new waveform view and mMaxPos is read again.
        mMaxPos = 0
        mLastDisplayedStartPos = -1
        mLastDisplayedEndPos = -1
        mLastSelectedBlockLength = -1

        if (mSoundFile != null && !editor_waveform.hasSoundFile()) {
            editor_waveform.setSoundFile(mSoundFile)
            editor_waveform.recomputeHeights(mDensity)
            mMaxPos = editor_waveform.maxPos()
        }

        // Both markers start out shown and are made focusable, including in touch mode, so they
        // can receive keys and focus.
        editor_startmarker.setListener(this)
        editor_startmarker.alpha = 1f
        editor_startmarker.setFocusable(true)
        editor_startmarker.setFocusableInTouchMode(true)
        mStartVisible = true

        editor_endmarker.setListener(this)
        editor_endmarker.alpha = 1f
        editor_endmarker.setFocusable(true)
        editor_endmarker.setFocusableInTouchMode(true)
        mEndVisible = true

        updateDisplay()
    }

    /**
     * The title and artist are read from the file before loading, for later use in the save
     * dialog. Progress and completion come back as RxBus events.
     */
    private fun showMediaLoadingDialog() {
        Logger.d(TAG, "showMediaLoadingDialog()")
        val metaDataReader = SongMetadataReader(this, mMediaFilePath)
        mMediaTitle = metaDataReader.mTitle
        mMediaArtist = metaDataReader.mArtist

                    // Clearing the flag means that only a cancel during this load can close the
                    // screen when the load finishes.
                    mFinishActivity = false

                    mMediaLoadingDialog = MediaLoadingDialog(this)
                    mMediaLoadingDialog?.setCancelable(false)
                    mMediaLoadingDialog?.setDialogCancelable(true)

                    mMediaLoadingDialog?.showDialog()
                    mPresenter.mediaLoading(mMediaFilePath)
    }

    /**
     * Only shows the record dialog; recording starts when that dialog sends its start-click event.
     */
    private fun showRecordAudioDialog() {
        Logger.d(TAG, "showRecordAudioDialog()")
        mRecordAudioDialog = RecordAudioDialog(this)
        mRecordAudioDialog?.setCancelable(false)
        mRecordAudioDialog?.setDialogCancelable(true)

        val title = getString(R.string.dialog_record_title)
        mRecordAudioDialog?.setDialogTitle(title)

        mRecordAudioDialog?.showDialog()
    }

    /**
     * A recording has no metadata, so the title and artist are emptied.
     */
    private fun startRecordAudio() {
        Logger.d(TAG, "startRecordAudio()")
        mMediaTitle = "";
        mMediaArtist = "";

                    // As with loading, only a cancel during this recording can close the screen
                    // when it finishes.
                    mFinishActivity = false

                    mPresenter.recordAudio()
    }

    /**
     * Playback is paused before the save dialog is shown.
     */
    private fun showMediaSaveDialog() {
        Logger.d(TAG, "showMediaSaveDialog()")
        if (mIsPlaying) {
            playerPause()
        }

                    mMediaSaveDialog = MediaSaveDialog(this)
                    mMediaSaveDialog?.setCancelable(false)
                    mMediaSaveDialog?.setDialogCancelable(true)
                    mMediaSaveDialog?.setMediaTitle(mMediaTitle)

                    mMediaSaveDialog?.showDialog()
    }

    /**
     * Converts the selection from pixels to seconds, and then to frames for the presenter. The
     * duration is rounded to whole milliseconds, so 1.25 s to 16.25 s gives (16250 - 1250 +
     * 0.5).toInt() = 15000.
     */
    private fun showMediaSaveLoadingDialog(filename: String) {
        Logger.d(TAG, "showMediaSaveLoadingDialog()")
        val startTime = editor_waveform.pixelsToSeconds(mStartPos)
        val endTime = editor_waveform.pixelsToSeconds(mEndPos)
        val startFrame = editor_waveform.secondsToFrames(startTime)
        val endFrame = editor_waveform.secondsToFrames(endTime)
        val duration = (1000.0 * endTime - 1000.0 * startTime + 0.5).toInt()

        mMediaSaveLoadingDialog = MediaSaveLoadingDialog(this)
        mMediaSaveLoadingDialog?.setCancelable(false)
        mMediaSaveLoadingDialog?.setDialogCancelable(false)

        mMediaSaveLoadingDialog?.showDialog()

        val saveModel = EditorSavePresenterModel().apply {
            this.soundFile = mSoundFile
            this.saveMediaType = mSaveMediaType
            this.filename = filename
            this.startFrame = startFrame
            this.endFrame = endFrame
            this.duration = duration
            this.wasGetContentIntent = mWasGetContentIntent
        }

        mPresenter.saveRingtone(saveModel)
    }

    /**
     * A null URI is passed to the dialog as Uri.EMPTY.
     */
    private fun showMediaSaveAfterNotificationDialog(saveUri: Uri?) {
        Logger.d(TAG, "showMediaSaveAfterNotificationDialog()")

                    mMediaSaveAfterNotificationDialog = MediaSaveAfterNotificationDialog(this)
                    mMediaSaveAfterNotificationDialog?.setCancelable(false)
                    mMediaSaveAfterNotificationDialog?.setDialogCancelable(false)
                    mMediaSaveAfterNotificationDialog?.setSaveUri(saveUri ?: Uri.EMPTY)

                    mMediaSaveAfterNotificationDialog?.showDialog()
    }

    /**
     * Handles a null URI the same way as the notification follow-up dialog.
     */
    private fun showMediaSaveAfterRingtoneDialog(saveUri: Uri?) {
        Logger.d(TAG, "showMediaSaveAfterRingtoneDialog()")

                    mMediaSaveAfterRingtoneDialog = MediaSaveAfterRingtoneDialog(this)
                    mMediaSaveAfterRingtoneDialog?.setCancelable(false)
                    mMediaSaveAfterRingtoneDialog?.setDialogCancelable(false)
                    mMediaSaveAfterRingtoneDialog?.setSaveUri(saveUri ?: Uri.EMPTY)

                    mMediaSaveAfterRingtoneDialog?.showDialog()
    }

    /**
     * Attaches the new sound to the waveform and resets the sentinels and all scrolling state. It
     * then picks the default selection and writes the file type, sample rate, bitrate and length
     * into the info line.
     */
    private fun finishOpeningSoundFile() {
        Logger.d(TAG, "finishOpeningSoundFile()")
        editor_waveform.setSoundFile(mSoundFile)
        editor_waveform.recomputeHeights(mDensity)

        // mMaxPos has to be set before resetSelectedBlockPositions, which clamps the default end
        // to it.
        mMaxPos = editor_waveform.maxPos()

        mLastDisplayedStartPos = -1
        mLastDisplayedEndPos = -1
        mLastSelectedBlockLength = -1

        mTouchDragging = false
        mOffset = 0
        mOffsetGoal = 0
        mFlingVelocity = 0

        // A new file starts with the selection at 0–15 s (cut back for files shorter than 15 s)
        // and the view scrolled to the start.
        resetSelectedBlockPositions()

        mMusicInfoTxt = "${mSoundFile?.getFiletype()}, ${mSoundFile?.getSampleRate()}Hz, ${mSoundFile?.getAvgBitrateKbps()}kbps, ${formatTime(mMaxPos)}${resources.getString(R.string.lbl_seconds)}"
        editor_music_info.text = mMusicInfoTxt

        updateDisplay()
    }

    /**
     * Opens the contact chooser activity of this app with ACTION_EDIT on the saved URI and waits
     * for its result, which closes the editor. A failure to start it is only logged.
     */
    private fun startChooseContactActivity(saveuri: Uri?) {
        try {
            val intent = Intent(Intent.ACTION_EDIT, saveuri).apply {
                setClassName("com.bravivio.maker.colorring", "com.bravivio.maker.colorring.ui.choosecontact.ChooseContactActivity")
            }

            startActivityForResult(intent, Constant.REQUEST_CODE_CHOOSE_CONTACT)

        } catch (e: Exception) {
            Logger.e(TAG, "Couldn't open Choose Contact window", e)
        }
    }

    /**
     * Runs one display step and shares the activity lock with playerPause and playerPlay. It
     * follows the playhead, advances a fling or eases toward the goal, then lays out the waveform
     * and both markers.
     */
    @Synchronized
    private fun updateDisplay() {
        Logger.d(TAG, "updateDisplay()")
        // While playing, the playhead is drawn at the player position and the goal centres it;
        // reaching mPlayEndMsec pauses.
        if (mIsPlaying) {
            val now = (mMediaPlayer?.currentPosition ?: 0)
            val pixels = editor_waveform.millisecsToPixels(now)
            editor_waveform.setPlayback(pixels)
            setOffsetGoalNoUpdate(pixels - mWidth / 2)

            if (now >= mPlayEndMsec) {
                playerPause()
            }
        }

        if (!mTouchDragging) {
            var offsetDelta: Int

            // A fling moves the view by a thirtieth of the velocity per call and brings the
            // velocity 80 closer to zero. A velocity of 500 moves 16 px and leaves 420, and a
            // velocity within ±80 stops at once.
            if (mFlingVelocity != 0) {
                offsetDelta = mFlingVelocity / 30

                if (mFlingVelocity > 80) {
                    mFlingVelocity -= 80

                } else if (mFlingVelocity < -80) {
                    mFlingVelocity += 80

                } else {
                    mFlingVelocity = 0
                }

                mOffset += offsetDelta

                // The fling stops at either edge: when the centre would pass mMaxPos, or when the
                // offset would drop below 0.
                if (mOffset + mWidth / 2 > mMaxPos) {
                    mOffset = mMaxPos - mWidth / 2
                    mFlingVelocity = 0
                }

                if (mOffset < 0) {
                    mOffset = 0
                    mFlingVelocity = 0
                }

                mOffsetGoal = mOffset

            } else {
                // The view moves a tenth of the remaining distance, or 1 px when it is within 10
                // px. With goal 200 and offset 0 the steps are 20, 18, 16 and so on, shrinking to
                // single pixels.
                offsetDelta = mOffsetGoal - mOffset

                offsetDelta = if (offsetDelta > 10) {
                    offsetDelta / 10

                } else if (offsetDelta > 0) {
                    1

                } else if (offsetDelta < -10) {
                    offsetDelta / 10

                } else if (offsetDelta < 0) {
                    -1

                } else {
                    0
                }

                mOffset += offsetDelta
            }
        }

        editor_waveform.setParameters(mStartPos, mEndPos, mOffset)
        editor_waveform.invalidate()

        var endX: Int
        // The start marker's left margin is the start pixel minus the offset minus the left inset.
        // Once the marker's right edge would be left of the view, it is hidden and pinned at 0.
        var startX = mStartPos - mOffset - mMarkerLeftInset
        if (editor_startmarker.width + startX >= 0) {
            if (!mStartVisible) {
                // Showing the marker again is posted to the handler, so it happens after this call
                // returns.
                mHandler?.postDelayed(
                        {
                            mStartVisible = true
                            editor_startmarker.alpha = 1f
                        }, 0)
            }

        } else {
            if (mStartVisible) {
                editor_startmarker.alpha = 0f
                mStartVisible = false
            }
            startX = 0
        }

        // endX is the end marker's left margin: the end pixel minus the offset minus the marker
        // width, plus the right inset.
        endX = mEndPos - mOffset - editor_endmarker.width + mMarkerRightInset
        // The end marker follows the same hide-and-pin rule as the start marker.
        if (editor_endmarker.width + endX >= 0) {
            if (!mEndVisible) {
                mHandler?.postDelayed(
                        {
                            mEndVisible = true
                            editor_endmarker.alpha = 1f
                        }, 0)
            }

        } else {
            if (mEndVisible) {
                editor_endmarker.alpha = 0f
                mEndVisible = false
            }
            endX = 0
        }

        // The start marker sits mMarkerTopOffset from the top. Its negative right and bottom
        // margins equal the start marker's size.
        var params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        params.setMargins(
                startX,
                mMarkerTopOffset,
                -editor_startmarker.width,
                -editor_startmarker.height
        )
        editor_startmarker.layoutParams = params

        params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        // The end marker is placed at the bottom of the waveform, lifted by its own height plus
        // mMarkerBottomOffset.
        params.setMargins(
                endX,
                editor_waveform.measuredHeight - editor_endmarker.height - mMarkerBottomOffset,
                -editor_startmarker.width,
                -editor_startmarker.height)
        editor_endmarker.layoutParams = params
    }

    /**
     * Runs on each timer tick. A time field is rewritten only when its pixel changed since the
     * last write and the field has no focus, so typing is never overwritten.
     */
    private fun updateMakerPosition() {
        Logger.d(TAG, "updateMakerPosition()")
        val startIsNew = mStartPos != mLastDisplayedStartPos && !editor_sb_start_etxt.hasFocus()
        val endIsNew = mEndPos != mLastDisplayedEndPos && !editor_sb_end_etxt.hasFocus()

        if (startIsNew) {
            Logger.d(TAG, "updateMakerPosition mStartPos : $mStartPos : $mLastDisplayedStartPos")
            editor_sb_start_etxt.setText(formatTime(mStartPos))
            mLastDisplayedStartPos = mStartPos
            updateSelectedBlockLength()
        }

        if (endIsNew) {
            Logger.d(TAG, "updateMakerPosition mEndPos : $mEndPos : $mLastDisplayedEndPos")
            editor_sb_end_etxt.setText(formatTime(mEndPos))
            mLastDisplayedEndPos = mEndPos
            updateSelectedBlockLength()
        }
    }

    /**
     * Shows end minus start from the field texts, treating an empty field as 0; "3.50" and "18.25"
     * give "14.75". It is formatted with the default locale, unlike the fields themselves.
     */
    private fun updateSelectedBlockLength() {
        val s: BigDecimal = if (editor_sb_start_etxt.text.toString().isEmpty()) {
            BigDecimal.valueOf(0)
        } else {
            BigDecimal(editor_sb_start_etxt.text.toString())
        }
        val e: BigDecimal = if (editor_sb_end_etxt.text.toString().isEmpty()) {
            BigDecimal.valueOf(0)
        } else {
            BigDecimal(editor_sb_end_etxt.text.toString())
        }
        editor_sb_length_txt.text = String.format("%.2f", (e.subtract(s)))
    }

    private fun togglePlayPauseBtn() {
        Logger.d(TAG, "togglePlayPauseBtn()")
        if (mIsPlaying) {
            editor_play_btn.setImageResource(R.drawable.ic_pause_black_24dp)
        } else {
            editor_play_btn.setImageResource(R.drawable.ic_play_arrow_black_24dp)
        }
    }

    /**
     * Only acts on the focused field and applies typed seconds straight to the matching position.
     */
    private val mStartEndPositionTextWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(s: Editable) {
            if (editor_sb_start_etxt.hasFocus()) {
                try {
                    val sec = editor_sb_start_etxt.text.toString()
                    if (sec.isNotEmpty()) {
                        // Typed seconds are converted to pixels at the current zoom. Text that
                        // will not parse, such as ".", is logged and leaves the position
                        // unchanged.
                        mStartPos = editor_waveform.secondsToPixels(sec.toDouble())
                        updateSelectedBlockLength()
                        updateDisplay()
                    }
                } catch (e: NumberFormatException) {
                    Logger.e(TAG, "afterTextChanged", e)
                }
            }

            if (editor_sb_end_etxt.hasFocus()) {
                try {
                    val sec = editor_sb_end_etxt.text.toString()
                    if (sec.isNotEmpty()) {
                        mEndPos = editor_waveform.secondsToPixels(sec.toDouble())
                        updateSelectedBlockLength()
                        updateDisplay()
                    }
                } catch (e: NumberFormatException) {
                    Logger.e(TAG, "afterTextChanged", e)
                }
            }
        }
    }

    /**
     * Sets the selection to 0–15 s in pixels at the current zoom.
     */
    private fun resetSelectedBlockPositions() {
        Logger.d(TAG, "resetSelectedBlockPositions()")
        mStartPos = editor_waveform.secondsToPixels(0.0)
        // The default selection is the first 15 seconds, never past the end of the file.
        mEndPos = editor_waveform.secondsToPixels(15.0)
        if (mEndPos > mMaxPos) {
            mEndPos = mMaxPos
        }
        updateSelectedBlockLength()
    }

    /**
     * Keeps a pixel within 0..mMaxPos. With mMaxPos 1000, -5 becomes 0 and 1200 becomes 1000.
     */
    private fun trap(pos: Int): Int {
        Logger.d(TAG, "trap()")
        if (pos < 0) {
            return 0
        }

        if (pos > mMaxPos) {
            return mMaxPos
        }

        return pos
    }

    /**
     * These four helpers aim the view so the chosen marker is centred: goal = position minus half
     * the width. A position of 800 with width 600 gives 500. The NoUpdate variants only set the
     * goal.
     */
    private fun setOffsetGoalStart() {
        Logger.d(TAG, "setOffsetGoalStart()")
        setOffsetGoal(mStartPos - mWidth / 2)
    }

    private fun setOffsetGoalStartNoUpdate() {
        Logger.d(TAG, "setOffsetGoalStartNoUpdate()")
        setOffsetGoalNoUpdate(mStartPos - mWidth / 2)
    }

    private fun setOffsetGoalEnd() {
        Logger.d(TAG, "setOffsetGoalEnd()")
        setOffsetGoal(mEndPos - mWidth / 2)
    }

    private fun setOffsetGoalEndNoUpdate() {
        Logger.d(TAG, "setOffsetGoalEndNoUpdate()")
        setOffsetGoalNoUpdate(mEndPos - mWidth / 2)
    }

    private fun setOffsetGoal(offset: Int) {
        Logger.d(TAG, "setOffsetGoal() : $offset")
        setOffsetGoalNoUpdate(offset)
        updateDisplay()
    }

    /**
     * Ignored while dragging, so the touch owns the offset. The goal is clamped so that the centre
     * never passes mMaxPos and the offset never goes below 0; with mMaxPos 900 and width 600, a
     * goal of 700 becomes 600.
     */
    private fun setOffsetGoalNoUpdate(offset: Int) {
        Logger.d(TAG, "setOffsetGoalNoUpdate() : $offset")
        if (mTouchDragging) {
            return
        }

        mOffsetGoal = offset

        if (mOffsetGoal + mWidth / 2 > mMaxPos) {
            mOffsetGoal = mMaxPos - mWidth / 2
        }

        if (mOffsetGoal < 0) {
            mOffsetGoal = 0
        }
    }

    /**
     * Returns an empty string until the waveform is initialised, and otherwise returns the pixel
     * as seconds with two decimals.
     */
    private fun formatTime(pixels: Int): String {
        Logger.d(TAG, "formatTime() : $pixels")
        return if (editor_waveform.isInitialized) {
            formatDecimal(editor_waveform.pixelsToSeconds(pixels))

        } else {
            ""
        }
    }

    /**
     * Rounds to two decimals by hand. 12.345 gives a whole part of 12 and (34.5 + 0.5).toInt() =
     * 35, so "12.35". 3.999 rounds its fraction to 100, which carries into the whole part, giving
     * "4.00".
     */
    private fun formatDecimal(x: Double): String {
        Logger.d(TAG, "formatDecimal() : $x")
        var xWhole = x.toInt()
        var xFrac = (100 * (x - xWhole) + 0.5).toInt()

        if (xFrac >= 100) {
            xWhole++   // Round up
            xFrac -= 100   // Now we need the remainder after the round up
            if (xFrac < 10) {
                xFrac *= 10   // we need 2 digits, got 1 digit
            }
        }

        return if (xFrac < 10) {
            "$xWhole.0$xFrac"

        } else {
            "$xWhole.$xFrac"
        }
    }

    /**
     * Pauses the player only if it is playing. It always passes -1 as the waveform's playback
     * pixel, clears mIsPlaying and resets the play icon.
     */
    @Synchronized
    private fun playerPause() {
        Logger.d(TAG, "playerPause()")
        if (mMediaPlayer != null && mMediaPlayer?.isPlaying == true) {
            mMediaPlayer?.pause()
        }

        editor_waveform.setPlayback(-1)
        mIsPlaying = false
        togglePlayPauseBtn()
    }

    /**
     * Toggles playback. The start pixel picks the end of the range: before the selection, playback
     * runs to the selection start; after it, to the end of the file; inside it, to the selection
     * end. With a selection of 100..400, starting at 50 stops at 100, at 450 runs to the end, and
     * at 200 stops at 400.
     */
    @Synchronized
    private fun playerPlay(startPosition: Int) {
        Logger.d(TAG, "playerPlay() : $startPosition")
        if (mIsPlaying) {
            playerPause()
            return
        }

        if (mMediaPlayer == null) {
            // Not initialized yet
            return
        }

        try {
            mPlayStartMsec = editor_waveform.pixelsToMillisecs(startPosition)

            mPlayEndMsec = if (startPosition < mStartPos) {
                editor_waveform.pixelsToMillisecs(mStartPos)

            } else if (startPosition > mEndPos) {
                editor_waveform.pixelsToMillisecs(mMaxPos)

            } else {
                editor_waveform.pixelsToMillisecs(mEndPos)
            }

            // When the sample finishes, the player pauses through the same path as a manual pause.
            mMediaPlayer?.setOnCompletionListener(object : SamplePlayer.OnCompletionListener {
                override fun onCompletion() {
                    playerPause()
                }
            })
            // mIsPlaying is set before seeking and starting, so the updateDisplay call below
            // already follows the playhead. Any exception shows the play error toast.
            mIsPlaying = true

            mMediaPlayer?.seekTo(mPlayStartMsec)
            mMediaPlayer?.start()
            updateDisplay()
            togglePlayPauseBtn()

        } catch (e: Exception) {
            Toast.makeText(this, R.string.err_play, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Converts System.nanoTime to milliseconds; it is used only to measure the tap interval.
     */
    private fun getCurrentTime(): Long {
        return System.nanoTime() / 1000000
    }
}
