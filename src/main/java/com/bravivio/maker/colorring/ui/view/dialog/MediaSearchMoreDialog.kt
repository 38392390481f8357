/*
 * Shows an action menu for one MediaModel and turns each tap into an RxBus event that carries an
 * action constant, mMediaType and mMedia. Callers configure it with setMedia, setMediaType and
 * setDialogCancelable, then call showDialog. onCreate inflates the layout once, while onStart runs
 * initView again on every show. Each action posts its event and then calls closeDialog, which
 * detaches every click listener before dismissing. A backdrop tap closes it directly and sends no
 * event.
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
import android.widget.LinearLayout
import android.widget.TextView

import com.bravivio.maker.colorring.R
import com.bravivio.maker.colorring.data.Constant
import com.bravivio.maker.colorring.data.model.MediaModel
import com.bravivio.maker.colorring.helper.Logger
import com.bravivio.maker.colorring.rx.RxBus
import com.bravivio.maker.colorring.rx.RxEvent

class MediaSearchMoreDialog(mContext: Context): Dialog(mContext, R.style.AppTheme) {

    companion object {
        private const val TAG = "MediaSearchMoreDialog"
    }

    private var mCancelable = false

    /**
     * Only copied into each event; it stays 0 until setMediaType is called.
     */
    private var mMediaType: Int = 0
    /**
     * Stays an empty MediaModel unless setMedia is called before show().
     */
    private var mMedia: MediaModel = MediaModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Logger.d(TAG, "onCreate")

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.dialog_mediasearch_more)
    }

    // Runs on every show(), so a dialog shown again after closeDialog gets its listeners back.
    override fun onStart() {
        super.onStart()
        initView()
    }

    /**
     * mMedia is read here on each show(), so setMedia must come before it. Click handlers read
     * mMediaType when tapped, so a later setMediaType still applies.
     */
    private fun initView() {
        // 링톤이면 기본 링톤/연락처 메뉴를, 아니고 알림음이면 기본 알림음 메뉴를 보여준다.
        if (mMedia.is_ringtone) {
            // is_ringtone is checked first, so a media flagged as both ringtone and notification
            // shows only the ringtone and contact entries.
            findViewById<LinearLayout>(R.id.dialog_mediasearch_more_default_ringtone_wrap).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.dialog_mediasearch_more_contact_wrap).visibility = View.VISIBLE
        } else if (mMedia.is_notification) {
            // Nothing here hides a wrap; any wrap not set VISIBLE keeps the visibility it already
            // had from the layout or an earlier show.
            findViewById<LinearLayout>(R.id.dialog_mediasearch_more_default_notification_wrap).visibility = View.VISIBLE
        }

        findViewById<TextView>(R.id.dialog_mediasearch_more_title).text = mMedia.title
        findViewById<ConstraintLayout>(R.id.dialog_mediasearch_more_container).setOnClickListener {
            // Closes without posting an event, and only when setDialogCancelable(true) was called
            // before the tap.
            if (mCancelable) closeDialog()
        }

        findViewById<TextView>(R.id.dialog_mediasearch_more_edit).setOnClickListener {
            // The event is sent before closeDialog, so the receiver gets it while the dialog is
            // still showing.
            RxBus.send(RxEvent.EventMediaSearchMoreDialog(Constant.EVENT_MEDIASEARCH_DIALOG_EDIT_CLICK, mMediaType, mMedia))
            closeDialog()
        }

        findViewById<TextView>(R.id.dialog_mediasearch_more_delete).setOnClickListener {
            RxBus.send(RxEvent.EventMediaSearchMoreDialog(Constant.EVENT_MEDIASEARCH_DIALOG_DELETE_CLICK, mMediaType, mMedia))
            closeDialog()
        }

        findViewById<TextView>(R.id.dialog_mediasearch_more_default_ringtone).setOnClickListener {
            RxBus.send(RxEvent.EventMediaSearchMoreDialog(Constant.EVENT_MEDIASEARCH_DIALOG_DEFAULT_RINGTONE_CLICK, mMediaType, mMedia))
            closeDialog()
        }

        findViewById<TextView>(R.id.dialog_mediasearch_more_contact).setOnClickListener {
            RxBus.send(RxEvent.EventMediaSearchMoreDialog(Constant.EVENT_MEDIASEARCH_DIALOG_CONTACT_CLICK, mMediaType, mMedia))
            closeDialog()
        }

        findViewById<TextView>(R.id.dialog_mediasearch_more_default_notification).setOnClickListener {
            RxBus.send(RxEvent.EventMediaSearchMoreDialog(Constant.EVENT_MEDIASEARCH_DIALOG_DEFAULT_NOTIFICATION_CLICK, mMediaType, mMedia))
            closeDialog()
        }
    }

    /* Public Method */
    fun setDialogCancelable(flag: Boolean) {
        mCancelable = flag
    }

    fun showDialog() {
        show()
    }

    fun closeDialog() {
        findViewById<ConstraintLayout>(R.id.dialog_mediasearch_more_container).setOnClickListener(null)
        findViewById<TextView>(R.id.dialog_mediasearch_more_edit).setOnClickListener(null)
        findViewById<TextView>(R.id.dialog_mediasearch_more_delete).setOnClickListener(null)
        findViewById<TextView>(R.id.dialog_mediasearch_more_default_ringtone).setOnClickListener(null)
        findViewById<TextView>(R.id.dialog_mediasearch_more_contact).setOnClickListener(null)
        findViewById<TextView>(R.id.dialog_mediasearch_more_default_notification).setOnClickListener(null)

        dismiss()
    }

    fun setMediaType(mediaType: Int) {
        mMediaType = mediaType
    }

    fun setMedia(media: MediaModel) {
        // Replaces the whole model. Title and menu visibility pick it up on the next show(), while
        // every click sends whichever model is stored at tap time.
        mMedia = media
    }

}
