/*
 * Offers, after a save, three choices for the saved media and relays the pick through RxBus as
 * EventMediaSaveAfterRingtoneDialog. The caller sets the saved Uri and the cancelable flag, then
 * calls showDialog; the first show runs onCreate, which inflates the layout and binds four click
 * handlers. The default-ringtone button posts code 102 and the assign-contact button posts code
 * 103, both with the Uri. The close button, and an outside tap when allowed, post code 101 without
 * it. The dialog stays open until closeDialog removes the handlers and dismisses it.
 */
package com.bravivio.maker.colorring.ui.view.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.view.Window
import android.widget.TextView
import com.bravivio.maker.colorring.R
import com.bravivio.maker.colorring.data.Constant
import com.bravivio.maker.colorring.helper.Logger
import com.bravivio.maker.colorring.rx.RxBus
import com.bravivio.maker.colorring.rx.RxEvent

/**
 * 저장 완료 후 '벨소리 지정 팝업창' 디알로그
 */
class MediaSaveAfterRingtoneDialog(private val mContext: Context) : Dialog(mContext, R.style.AppTheme) {

    companion object {
        private const val TAG = "MediaSaveAfterRingtoneDialog"
    }

    private var mCancelable = false         // dialog dismiss여부 값
    /**
     * The Uri is read when a button is tapped, so the one set last before the tap is sent with
     * codes 102 and 103.
     */
    private var mSaveUri: Uri = Uri.parse("")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Logger.d(TAG, "onCreate")

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.dialog_media_save_ringtone)

        initView()
    }

    /**
     * 리스너 초기화
     */
    private fun initView() {

        // dialog의 바깥영역을 눌렸을 때 호출
        findViewById<ConstraintLayout>(R.id.dialog_media_save_ringtone_container).setOnClickListener {
            // An outside tap does nothing unless setDialogCancelable(true) was called.
            if (mCancelable) {
                RxBus.send(RxEvent.EventMediaSaveAfterRingtoneDialog(action = Constant.EVENT_MEDIASAVE_AFTER_RINGTONE_DIALOG_CANCEL_CLICK))
            }
        }


        findViewById<TextView>(R.id.dialog_media_save_ringtone_close).setOnClickListener {
            RxBus.send(RxEvent.EventMediaSaveAfterRingtoneDialog(action = Constant.EVENT_MEDIASAVE_AFTER_RINGTONE_DIALOG_CANCEL_CLICK))
        }

        findViewById<TextView>(R.id.dialog_media_save_ringtone_default_ringtone).setOnClickListener {
            RxBus.send(RxEvent.EventMediaSaveAfterRingtoneDialog(action = Constant.EVENT_MEDIASAVE_AFTER_RINGTONE_DIALOG_DEFAULT_RINGTONE_CLICK, saveUri = mSaveUri))
        }

        findViewById<TextView>(R.id.dialog_media_save_ringtone_assign_contact).setOnClickListener {
            RxBus.send(RxEvent.EventMediaSaveAfterRingtoneDialog(action = Constant.EVENT_MEDIASAVE_AFTER_RINGTONE_DIALOG_ASSIGN_CONTACT_CLICK, saveUri = mSaveUri))
        }
    }

    /**
     * dialog자체가 클릭되었을 때 제거 가능 여부
     */
    fun setDialogCancelable(flag: Boolean) {
        mCancelable = flag
    }

    /**
     * 저장이 이루어진 URI 지정
     */
    fun setSaveUri(saveUri: Uri) {
        mSaveUri = saveUri
    }

    /**
     * Dialog show
     */
    fun showDialog() {
        show()
    }

    /**
     * Dialog close
     */
    fun closeDialog() {
        // click listener 제거
        findViewById<ConstraintLayout>(R.id.dialog_media_save_ringtone_container).setOnClickListener(null)
        findViewById<TextView>(R.id.dialog_media_save_ringtone_close).setOnClickListener(null)
        findViewById<TextView>(R.id.dialog_media_save_ringtone_default_ringtone).setOnClickListener(null)
        findViewById<TextView>(R.id.dialog_media_save_ringtone_assign_contact).setOnClickListener(null)
        // All four handlers are cleared before dismissing, so none of these views can post further
        // events.
        dismiss()
    }
}
