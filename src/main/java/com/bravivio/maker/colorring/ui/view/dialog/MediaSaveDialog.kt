/*
 * Lets the user pick a save type from a four-entry spinner and a file name, then reports the
 * choice over RxBus without acting on it. The first show() triggers onCreate, which inflates the
 * layout and runs initView once. initView fills the spinner, seeds the name field and wires the
 * clicks. The name field follows the spinner: each new selection rewrites it to "title label"
 * unless the user has changed the text since the last rewrite. Save and cancel only post events,
 * and the receiver decides when to call closeDialog, which detaches the listeners and dismisses.
 */
package com.bravivio.maker.colorring.ui.view.dialog

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewCompat
import android.support.v7.widget.AppCompatSpinner
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.bravivio.maker.colorring.R
import com.bravivio.maker.colorring.data.Constant
import com.bravivio.maker.colorring.helper.Logger
import com.bravivio.maker.colorring.rx.RxBus
import com.bravivio.maker.colorring.rx.RxEvent

class MediaSaveDialog(private val mContext: Context): Dialog(mContext, R.style.AppTheme) {

    companion object {
        private const val TAG = "MediaSaveDialog"
    }

    private var mCancelable = false
    /**
     * Built once in initView from the type_ringtone, type_notification, type_alarm and type_music
     * strings, in that order, so positions 0 to 3 are the index sent with the save event.
     */
    private lateinit var mSaveTypeList: MutableList<String>
    /**
     * Spinner position whose label the name field last received; setFilenameEditBoxFromName
     * compares against it to tell an untouched default from a user edit.
     */
    private var mPreviousSelection = 0

    private var mOriginalFileName = ""
    /**
     * Read only in initView, which runs from onCreate on the first show(), so setMediaTitle must
     * be called before showDialog to reach the name field.
     */
    private var mMediaTitle = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Logger.d(TAG, "onCreate")

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.dialog_media_save)

        initView()
    }

    private fun initView() {
        mSaveTypeList = ArrayList()
        mSaveTypeList.add(mContext.resources.getString(R.string.type_ringtone))
        mSaveTypeList.add(mContext.resources.getString(R.string.type_notification))
        mSaveTypeList.add(mContext.resources.getString(R.string.type_alarm))
        mSaveTypeList.add(mContext.resources.getString(R.string.type_music))
        val adapter = ArrayAdapter(mContext, R.layout.spinner_item_save, mSaveTypeList)
        adapter.setDropDownViewResource(R.layout.spinner_item_save)
        findViewById<AppCompatSpinner>(R.id.dialog_media_save_type_spinner).adapter = adapter
        // Selection starts at 0, matching mPreviousSelection, so the first default name uses the
        // type_ringtone label.
        findViewById<AppCompatSpinner>(R.id.dialog_media_save_type_spinner).setSelection(0)
        mPreviousSelection = 0
        ViewCompat.setBackgroundTintList(
            findViewById(R.id.dialog_media_save_type_spinner),
            ColorStateList.valueOf(ContextCompat.getColor(mContext, R.color.colorBgDialog2))
        )

        findViewById<EditText>(R.id.dialog_media_save_filename_etxt)
            .background
            .mutate()
            .setColorFilter(
                ContextCompat.getColor(mContext, R.color.colorBgDialog2),
                PorterDuff.Mode.SRC_ATOP)

        // Copy of the title used to build every default name; later setMediaTitle calls do not
        // change it.
        mOriginalFileName = mMediaTitle
        // false forces the write, so the field always starts as the title plus the label at
        // position 0.
        setFilenameEditBoxFromName(false)

        findViewById<AppCompatSpinner>(R.id.dialog_media_save_type_spinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>) {  }
            override fun onItemSelected(parent: AdapterView<*>, v: View?, position: Int, l: Long) {
                // Passing true keeps any name the user typed when the type changes.
                setFilenameEditBoxFromName(true)
            }
        }

        findViewById<ConstraintLayout>(R.id.dialog_media_save_container).setOnClickListener {
            // A tap outside the panel posts a cancel event only after setDialogCancelable(true);
            // the dialog itself stays open either way.
            if (mCancelable) {
                RxBus.send(RxEvent.EventMediaSaveDialog(Constant.EVENT_MEDIASAVE_DIALOG_CANCEL_CLICK))
            }
        }

        findViewById<TextView>(R.id.dialog_media_save_save).setOnClickListener {
            // Position 0..3, indexing the mSaveTypeList order.
            val index = findViewById<AppCompatSpinner>(R.id.dialog_media_save_type_spinner).selectedItemPosition
            val origFileName = findViewById<EditText>(R.id.dialog_media_save_filename_etxt).text.toString().trim()

            // The text is trimmed, so a name of only spaces counts as empty: a toast is shown, no
            // event is sent and the dialog stays open.
            if (origFileName.isEmpty()) {
                val toast = Toast.makeText(mContext, R.string.err_empty_filename, Toast.LENGTH_SHORT)
                toast.show()
            } else {
                RxBus.send(RxEvent.EventMediaSaveDialog(Constant.EVENT_MEDIASAVE_DIALOG_SAVE_CLICK, index, origFileName))
            }
        }

        findViewById<TextView>(R.id.dialog_media_save_cancel).setOnClickListener {
            RxBus.send(RxEvent.EventMediaSaveDialog(Constant.EVENT_MEDIASAVE_DIALOG_CANCEL_CLICK))
        }

    }

    /**
     * 원래 파일명과 선택된 저장 타입으로 파일명 입력란을 채운다.
     */
    private fun setFilenameEditBoxFromName(onlyIfNotEdited: Boolean) {
        // see if they have edited the title at all
        if (onlyIfNotEdited) {
            val field = findViewById<EditText>(R.id.dialog_media_save_filename_etxt)
            val current = field.text
            // Rebuilds the name this method last wrote; for example, title "Song" and label L at
            // mPreviousSelection give "Song L". Any other field content means the user edited it,
            // so the method returns without touching the field or mPreviousSelection.
            val previousDefault = "$mOriginalFileName ${mSaveTypeList[mPreviousSelection]}"
            if (!previousDefault.contentEquals(current)) return
        }
        val newPos = findViewById<AppCompatSpinner>(R.id.dialog_media_save_type_spinner).selectedItemPosition
        val newExt = mSaveTypeList[newPos]

        val saveName = "$mOriginalFileName $newExt"
        findViewById<EditText>(R.id.dialog_media_save_filename_etxt).setText(saveName)

        // Records the position just written so the next type change can recognise its own default.
        mPreviousSelection = findViewById<AppCompatSpinner>(R.id.dialog_media_save_type_spinner).selectedItemPosition
    }

    /* Public Method */
    fun setDialogCancelable(flag: Boolean) {
        mCancelable = flag
    }

    fun showDialog() {
        show()
    }

    fun closeDialog() {
        // Listeners are cleared before dismiss, and initView runs only from onCreate, so they are
        // not set again if this instance is shown later.
        findViewById<AppCompatSpinner>(R.id.dialog_media_save_type_spinner).onItemSelectedListener = null
        findViewById<ConstraintLayout>(R.id.dialog_media_save_container).setOnClickListener(null)
        findViewById<TextView>(R.id.dialog_media_save_save).setOnClickListener(null)
        findViewById<TextView>(R.id.dialog_media_save_cancel).setOnClickListener(null)

        dismiss()
    }

    fun setMediaTitle(title: String) {
        mMediaTitle = title
    }

}
