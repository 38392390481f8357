/*
 * Shows a save progress bar over a transparent window and posts a cancel event over RxBus when the
 * backdrop is tapped while cancelable. Callers drive it through showDialog, setProgress and
 * closeDialog, and a backdrop tap never dismisses it on its own.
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

import com.bravivio.maker.colorring.R
import com.bravivio.maker.colorring.data.Constant
import com.bravivio.maker.colorring.helper.Logger
import com.bravivio.maker.colorring.rx.RxBus
import com.bravivio.maker.colorring.rx.RxEvent

class MediaSaveLoadingDialog(mContext: Context): Dialog(mContext, R.style.AppTheme) {

    companion object {
        private const val TAG = "MediaSaveLoadingDialog"
    }

    /**
     * Read at tap time, so setDialogCancelable takes effect even after the dialog is shown.
     */
    private var mCancelable = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Logger.d(TAG, "onCreate")

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.dialog_medialoading_save)

        initView()
    }

    private fun initView() {

        findViewById<ConstraintLayout>(R.id.dialog_medialoading_save_container).setOnClickListener {
            if (mCancelable) {
                RxBus.send(RxEvent.EventMediaSaveLoadingDialog(Constant.EVENT_MEDIASAVE_LOADING_DIALOG_CANCEL_CLICK))
            }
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
        findViewById<ConstraintLayout>(R.id.dialog_medialoading_save_container).setOnClickListener(null)

        dismiss()
    }

    fun setProgress(progress: Int) {
        // The bar exists only after the first show() has run onCreate, so call this after
        // showDialog; ProgressBar clamps the value to its 0..max range.
        findViewById<ProgressBar>(R.id.dialog_medialoading_save_progressbar).progress = progress
    }

}
