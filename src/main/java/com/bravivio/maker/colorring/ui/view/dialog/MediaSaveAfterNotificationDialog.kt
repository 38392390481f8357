/*
 * Offers, after a save, to use the saved media as the notification sound and relays the choice
 * through RxBus as EventMediaSaveAfterNotificationDialog. The caller sets the saved Uri and the
 * cancelable flag, then calls showDialog; the first show runs onCreate to inflate the layout and
 * attach the handlers. The yes button posts code 102 with the Uri. The no button, and an outside
 * tap when allowed, post code 101 without it. The dialog never dismisses itself; closeDialog
 * clears the handlers and dismisses it.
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
 * 저장 완료 후 '알림음 지정 팝업창' 디알로그
 */
class MediaSaveAfterNotificationDialog(private val mContext: Context) : Dialog(mContext, R.style.AppTheme) {

    companion object {
        private const val TAG = "MediaSaveAfterNotificationDialog"
    }

    private var mCancelable = false         // dialog dismiss여부 값
    /**
     * Only the yes event carries this Uri, and it is read when the button is clicked, so
     * setSaveUri may be called before or after showDialog.
     */
    private var mSaveUri: Uri = Uri.parse("")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Logger.d(TAG, "onCreate")

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.dialog_media_save_notification)

        initView()
    }

    /**
     * 리스너 초기화
     */
    private fun initView() {

        // dialog의 바깥영역을 눌렸을 때 호출
        findViewById<ConstraintLayout>(R.id.dialog_media_save_notification_container).setOnClickListener {
            // An outside tap does nothing unless setDialogCancelable(true) was called.
            if (mCancelable) {
                RxBus.send(RxEvent.EventMediaSaveAfterNotificationDialog(action = Constant.EVENT_MEDIASAVE_AFTER_NOTIFICATION_DIALOG_CANCEL_CLICK))
            }
        }


        findViewById<TextView>(R.id.dialog_media_save_notification_yes).setOnClickListener {
            RxBus.send(RxEvent.EventMediaSaveAfterNotificationDialog(action = Constant.EVENT_MEDIASAVE_AFTER_NOTIFICATION_DIALOG_DEFAULT_NOTIFICATION_CLICK, saveUri = mSaveUri))
        }

        findViewById<TextView>(R.id.dialog_media_save_notification_no).setOnClickListener {
            RxBus.send(RxEvent.EventMediaSaveAfterNotificationDialog(action = Constant.EVENT_MEDIASAVE_AFTER_NOTIFICATION_DIALOG_CANCEL_CLICK))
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
        findViewById<ConstraintLayout>(R.id.dialog_media_save_notification_container).setOnClickListener(null)
        findViewById<TextView>(R.id.dialog_media_save_notification_yes).setOnClickListener(null)
        findViewById<TextView>(R.id.dialog_media_save_notification_no).setOnClickListener(null)
        // The handlers are removed first so the views post no more events once closing starts.
        dismiss()
    }
}
