/*
 * Shows a progress dialog during media work and reports an outside tap through RxBus as
 * EventMediaLoadingDialog code 101, but only after setDialogCancelable(true) has been called. Its
 * views exist only after showDialog has run onCreate, so setProgress and closeDialog must follow
 * showDialog. The dialog never dismisses itself; it closes only through closeDialog.
 */
package com.bravivio.maker.colorring.ui.view.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.view.Window
import android.widget.ProgressBar
import android.widget.TextView
import com.bravivio.maker.colorring.R
import com.bravivio.maker.colorring.data.Constant
import com.bravivio.maker.colorring.helper.Logger
import com.bravivio.maker.colorring.rx.RxBus
import com.bravivio.maker.colorring.rx.RxEvent

/**
 * Media관련 동작시 로딩 디알로그
 */
class MediaLoadingDialog(mContext: Context) : Dialog(mContext, R.style.AppTheme) {

    companion object {
        private const val TAG = "MediaLoadingDialog"
    }

    private var mCancelable = false         // dialog dismiss여부 값

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Logger.d(TAG, "onCreate")

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.dialog_medialoading)

        initView()
    }

    /**
     * 리스너 초기화
     */
    private fun initView() {

        // dialog의 바깥영역을 눌렸을 때 호출
        findViewById<ConstraintLayout>(R.id.dialog_medialoading_container).setOnClickListener {
            // mCancelable is read when the tap happens, so changing it while the dialog is shown
            // takes effect at once.
            if (mCancelable) {
                RxBus.send(RxEvent.EventMediaLoadingDialog(action = Constant.EVENT_MEDIALOADING_DIALOG_CANCEL_CLICK))
            }
        }
    }

    /**
     * dialog자체가 클릭되었을 때 제거 가능 여부
     */
    fun setDialogCancelable(flag: Boolean) {
        mCancelable = flag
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
        findViewById<ConstraintLayout>(R.id.dialog_medialoading_container).setOnClickListener(null)
        dismiss()
    }

    /**
     * progress값, progress에 대한 퍼센트 문구 값 적용
     */
    fun setProgress(progress: Int, percent: String?) {
        // The bar value and the percent text are set separately and never checked against each
        // other; for example, setProgress(40, "40%") fills the bar to 40 within the range the
        // layout defines and shows "40%".
        findViewById<ProgressBar>(R.id.dialog_medialoading_progressbar).progress = progress
        findViewById<TextView>(R.id.dialog_medialoading_progresstxt).text = percent
    }
}
