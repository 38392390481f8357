/*
 * Asks the user to confirm deleting one media item and reports the answer through RxBus instead of
 * acting on it. The caller sets the cancelable flag, media type and media, then calls showDialog.
 * The first show runs onCreate, which inflates the layout and attaches the click handlers. Every
 * handler posts an EventMediaDeleteDialog carrying the current type and media, and none of them
 * dismisses the dialog, so it stays open until closeDialog runs.
 */
package com.bravivio.maker.colorring.ui.view.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.view.Window
import android.widget.TextView
import com.bravivio.maker.colorring.R
import com.bravivio.maker.colorring.data.Constant
import com.bravivio.maker.colorring.data.model.MediaModel
import com.bravivio.maker.colorring.helper.Logger
import com.bravivio.maker.colorring.rx.RxBus
import com.bravivio.maker.colorring.rx.RxEvent

/**
 * Media 삭제 확인 디알로그
 */
class MediaDeleteDialog(private val mContext: Context) : Dialog(mContext, R.style.AppTheme) {

    companion object {
        private const val TAG = "MediaDeleteDialog"
    }

    private var mCancelable = false         // dialog dismiss여부 값
    private var mMediaType = 0              // 미디어 타입
    private var mMedia: MediaModel = MediaModel() // 삭제할 미디어 정보

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Logger.d(TAG, "onCreate")

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.dialog_media_delete)

        initView()
    }

    /**
     * 리스너 초기화
     */
    private fun initView() {

        // The message is built only once, when onCreate runs, so setMedia must come before the
        // first showDialog; for example, a title of "Beat" gives "Beat을(를) " followed by the
        // msg_delete string.
        val msg = mMedia.title + "을(를) " + mContext.resources.getString(R.string.msg_delete)

        findViewById<TextView>(R.id.dialog_delete_msg).text = msg


        // dialog의 바깥영역을 눌렸을 때 호출
        findViewById<ConstraintLayout>(R.id.dialog_delete_container).setOnClickListener {
            // An outside tap is ignored unless setDialogCancelable(true) was called; when allowed,
            // it posts the same code 101 as the no button.
            if (mCancelable) {
                RxBus.send(RxEvent.EventMediaDeleteDialog(action = Constant.EVENT_MEDIADELETE_DIALOG_CANCEL_CLICK, mediaType = mMediaType, media = mMedia))
            }
        }

        findViewById<TextView>(R.id.dialog_delete_yes).setOnClickListener {
            // The lambdas read mMediaType and mMedia when the button is clicked, so values set
            // after the dialog is shown still reach the event.
            RxBus.send(RxEvent.EventMediaDeleteDialog(action = Constant.EVENT_MEDIADELETE_DIALOG_DELETE_CLICK, mediaType = mMediaType, media = mMedia))
        }

        findViewById<TextView>(R.id.dialog_delete_no).setOnClickListener {
            RxBus.send(RxEvent.EventMediaDeleteDialog(action = Constant.EVENT_MEDIADELETE_DIALOG_CANCEL_CLICK, mediaType = mMediaType, media = mMedia))
        }
    }

    /**
     * dialog자체가 클릭되었을 때 제거 가능 여부
     */
    fun setDialogCancelable(flag: Boolean) {
        mCancelable = flag
    }

    /**
     * 미디어 타입 지정
     */
    fun setMediaType(mediaType: Int) {
        mMediaType = mediaType
    }

    /**
     * 미디어 정보 지정
     */
    fun setMedia(media: MediaModel) {
        mMedia = media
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
        findViewById<ConstraintLayout>(R.id.dialog_delete_container).setOnClickListener(null)
        findViewById<TextView>(R.id.dialog_delete_yes).setOnClickListener(null)
        findViewById<TextView>(R.id.dialog_delete_no).setOnClickListener(null)
        // The handlers are cleared before dismiss so these views post no further events once
        // closing begins.
        dismiss()
    }
}
