/*
 * Shows a recording prompt whose buttons never dismiss it; each one only posts an
 * EventRecordAudioDialog on RxBus, and closing is left to closeDialog. Set the title and the
 * cancelable flag before the first show(). The title is copied into its view once, when onCreate
 * runs, while the flag is read again on every container tap. Tapping start swaps it for the stop
 * button, and stop then disables itself.
 */
package com.bravivio.maker.colorring.ui.view.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.view.View
import android.view.Window
import android.widget.TextView

import com.bravivio.maker.colorring.R
import com.bravivio.maker.colorring.data.Constant
import com.bravivio.maker.colorring.helper.Logger
import com.bravivio.maker.colorring.rx.RxBus
import com.bravivio.maker.colorring.rx.RxEvent

/**
 * Recording dialog: start sends EventRecordAudioDialog 101, stop 102, cancel 103 (also an outside
 * tap when cancelable). The receiver closes it; setTimer shows the recorded time.
 */
class RecordAudioDialog(mContext: Context) : Dialog(mContext, R.style.AppTheme) {

    companion object {
        private const val TAG = "RecordAudioDialog"
    }

    /**
     * Read at click time rather than in initView, so changing it while the dialog is showing takes
     * effect on the next tap.
     */
    private var mCancelable = false
    /**
     * Copied into the title view only from onCreate, which runs on the first show; setting it
     * after that does not change what is displayed.
     */
    private var mTitle = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Logger.d(TAG, "onCreate")

        // Window features must be requested before setContentView; with the transparent window
        // background, only what the layout itself draws is visible.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.dialog_record_audio)

        initView()
    }

    private fun initView() {
        findViewById<TextView>(R.id.dialog_record_audio_title).text = mTitle
        val start = findViewById<TextView>(R.id.dialog_record_audio_start)
        val stop = findViewById<TextView>(R.id.dialog_record_audio_stop)
        // The dialog opens with only start visible; stop replaces start once recording is
        // requested.
        stop.visibility = View.GONE

        findViewById<ConstraintLayout>(R.id.dialog_record_audio_container).setOnClickListener {
            if (mCancelable) {
                RxBus.send(RxEvent.EventRecordAudioDialog(Constant.EVENT_RECORDAUDIO_DIALOG_CANCEL_CLICK))
            }
        }
        start.setOnClickListener {
            start.visibility = View.GONE
            stop.visibility = View.VISIBLE
            RxBus.send(RxEvent.EventRecordAudioDialog(Constant.EVENT_RECORDAUDIO_DIALOG_START_CLICK))
        }
        stop.setOnClickListener {
            // Disabled so repeated taps post a single stop event; nothing here re-enables it for
            // the life of this dialog's views.
            stop.isEnabled = false
            RxBus.send(RxEvent.EventRecordAudioDialog(Constant.EVENT_RECORDAUDIO_DIALOG_STOP_CLICK))
        }
        findViewById<TextView>(R.id.dialog_record_audio_cancel).setOnClickListener {
            RxBus.send(RxEvent.EventRecordAudioDialog(Constant.EVENT_RECORDAUDIO_DIALOG_CANCEL_CLICK))
        }
    }

    /* Public Method */
    fun setDialogCancelable(flag: Boolean) {
        mCancelable = flag
    }

    fun setDialogTitle(title: String) {
        mTitle = title
    }

    fun showDialog() {
        show()
    }

    fun closeDialog() {
        // Dropping the container listener first means a tap arriving during dismissal cannot post
        // a late cancel event.
        findViewById<ConstraintLayout>(R.id.dialog_record_audio_container).setOnClickListener(null)
        dismiss()
    }

    /**
     * The timer text exists only after the first show().
     */
    fun setTimer(time: String?) {
        findViewById<TextView>(R.id.dialog_record_audio_timer).text = time
    }
}
