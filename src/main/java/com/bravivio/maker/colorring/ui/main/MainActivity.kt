/*
 * Runs the main screen: a pager of media lists with a search box and a record button, driven by
 * RxBus events from its pages, their row dialogs and the presenter. Row events open the editor or
 * a more-options dialog. That dialog's events lead to the editor, a delete confirmation, a contact
 * chooser, or setting the default ringtone or notification sound. Presenter events show errors,
 * refresh a page after a delete, and show the intro or close advert. Results from the editor and
 * the write-settings screen return through onActivityResult, which either hands the editor's
 * result to a GET_CONTENT caller or refreshes the saved page.
 */
package com.bravivio.maker.colorring.ui.main

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatImageView
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.Toast

import com.bravivio.maker.colorring.R
import com.bravivio.maker.colorring.data.Constant
import com.bravivio.maker.colorring.data.model.MediaModel
import com.bravivio.maker.colorring.extension.get
import com.bravivio.maker.colorring.extension.getPrefs
import com.bravivio.maker.colorring.extension.put
import com.bravivio.maker.colorring.glide.GlideApp
import com.bravivio.maker.colorring.helper.Logger
import com.bravivio.maker.colorring.rx.RxBus
import com.bravivio.maker.colorring.rx.RxEvent
import com.bravivio.maker.colorring.rx.registerInBus
import com.bravivio.maker.colorring.ui.BaseActivity
import com.bravivio.maker.colorring.ui.choosecontact.ChooseContactActivity
import com.bravivio.maker.colorring.ui.editor.EditorActivity
import com.bravivio.maker.colorring.ui.main.mediasearch.MediaSearchFragment
import com.bravivio.maker.colorring.ui.view.dialog.MediaDeleteDialog
import com.bravivio.maker.colorring.ui.view.dialog.MediaSearchMoreDialog
import com.bravivio.maker.colorring.util.Common
import com.bumptech.glide.request.target.Target
import com.tedpark.tedpermission.rx2.TedRx2Permission

import io.reactivex.android.schedulers.AndroidSchedulers

import org.jetbrains.anko.alert
import org.jetbrains.anko.appcompat.v7.Appcompat

/**
 * The main screen: five MediaSearchFragment pages with a search field, the record entry, the more
 * menu of a row, and the intro and close adverts. Started with ACTION_GET_CONTENT, it hands the
 * editor's saved uri back to its caller.
 */
class MainActivity : BaseActivity<MainContract.View, MainPresenter>(), MainContract.View {

    companion object {
        private const val TAG = "MainActivity"
    }

    override var mPresenter: MainPresenter = MainPresenter(this)

    /**
     * Kept so onDestroy can dismiss an advert dialog that is still on screen.
     */
    var mCloseAdDialog: AlertDialog? = null
    var mIntroAdDialog: AlertDialog? = null

    /**
     * Trimmed text of the last search; it is handed to pages created later and sent with every
     * refresh.
     */
    private var mSearchKey = ""
    /**
     * Set once in onCreate; when true, the editor's result goes back to the caller instead of
     * refreshing the list.
     */
    private var mWasGetContentIntent = false
    // The media whose default sound waits for the write-settings screen (request codes 3 and 4).
    private var mTmpMedia: MediaModel? = null
    private var mDeleteDialog: MediaDeleteDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        mWasGetContentIntent = intent.action == Intent.ACTION_GET_CONTENT

        // Registered before the advert searches below, so the presenter's answer events already
        // have subscribers.
        rxBusEventListen()
        initView()

        mPresenter.searchAdvert(Constant.AD_POS_INTRO)
        // The bare number still finds the close adverts but is answered with event 13, which
        // fetches the close advert's image ahead.
        mPresenter.searchAdvert(Constant.AD_POS_CLOSE.trim('_'))
    }

    override fun onResume() {
        super.onResume()
        // The presenter's subscriptions live only while the screen is resumed; onPause drops them.
        mPresenter.subscribe()
    }

    override fun onPause() {
        super.onPause()
        mPresenter.unSubscribe()
    }

    override fun onDestroy() {
        // Disposes every subscription tied to this activity by registerInBus, including a pending
        // contact-permission request.
        RxBus.unregister(this)
        mCloseAdDialog?.dismiss()
        mIntroAdDialog?.dismiss()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Back does not call super, so it never finishes the screen here; it only asks for the
        // close advert, and the screen ends through appClose.
        mPresenter.searchAdvert(Constant.AD_POS_CLOSE)
    }

    override fun appClose() {
        // Apart from returning a GET_CONTENT result, this is the only path that finishes the
        // activity.
        finish()
    }

    private fun initView() {
        val pager = findViewById<ViewPager>(R.id.main_view_pager)!!
        pager.adapter = MediaPagerAdapter()
        findViewById<TabLayout>(R.id.main_tab_layout)!!.setupWithViewPager(pager)

        val searchText = findViewById<EditText>(R.id.main_search_etxt)!!
        // Returning true only for the search action consumes it; other IME actions keep their
        // default handling.
        searchText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) search(searchText.text.toString())
            actionId == EditorInfo.IME_ACTION_SEARCH
        }
        findViewById<AppCompatImageView>(R.id.main_search_btn)!!.setOnClickListener {
            search(searchText.text.toString())
        }
        findViewById<AppCompatImageView>(R.id.main_record_btn)!!.setOnClickListener {
            startEditorActivity(Uri.parse("record"))
        }
    }

    private fun search(searchKey: String) {
        // The same trimmed key is stored for later pages and refreshes and sent to the existing
        // pages now; an empty key is sent as it is.
        mSearchKey = searchKey.trim()
        RxBus.send(RxEvent.EventMainActivityFragment(Constant.EVENT_MAIN_FRAGMENT_MUSIC_SEARCH, searchKey = mSearchKey))
    }

    private fun refreshPage(mediaType: Int) {
        // Carries the current search key, so the refreshed list keeps the user's filter.
        RxBus.send(RxEvent.EventMainActivityFragment(Constant.EVENT_MAIN_FRAGMENT_REFRESH, refreshMediaType = mediaType, searchKey = mSearchKey))
    }

    /**
     * Four subscriptions, each tied to this activity by registerInBus and observed on the main
     * thread because they touch views and dialogs.
     */
    private fun rxBusEventListen() {
        RxBus.bus.ofType(RxEvent.EventFragmentMainActivity::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                Logger.d(TAG, "RxBus EventFragmentMainActivity : action(${it.action})")
                when (it.action) {
                    Constant.EVENT_FRAGMENT_MAIN_MEDIA_ITEM_CLICK -> startEditorActivity(Uri.parse("file://" + it.media.data))
                    Constant.EVENT_FRAGMENT_MAIN_MEDIA_MORE_CLICK -> MediaSearchMoreDialog(this).apply {
                        setMediaType(it.mediaType)
                        setMedia(it.media)
                        setDialogCancelable(true)
                        showDialog()
                    }
                }
            }.registerInBus(this)

        RxBus.bus.ofType(RxEvent.EventMediaSearchMoreDialog::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                Logger.d(TAG, "RxBus EventMediaSearchMoreDialog : action(${it.action})")
                when (it.action) {
                    Constant.EVENT_MEDIASEARCH_DIALOG_EDIT_CLICK -> startEditorActivity(Uri.parse("file://" + it.media.data))
                    // The dialog is kept so that its own answer event can close it.
                    Constant.EVENT_MEDIASEARCH_DIALOG_DELETE_CLICK -> mDeleteDialog = MediaDeleteDialog(this).apply {
                        setMediaType(it.mediaType)
                        setMedia(it.media)
                        setDialogCancelable(true)
                        showDialog()
                    }
                    Constant.EVENT_MEDIASEARCH_DIALOG_DEFAULT_RINGTONE_CLICK -> setDefaultSound(it.media, Constant.REQUEST_CODE_PERMISSION_WRITE_SETTINGS_RINGTONE)
                    Constant.EVENT_MEDIASEARCH_DIALOG_CONTACT_CLICK -> checkPermissionContacts(it.media)
                    Constant.EVENT_MEDIASEARCH_DIALOG_DEFAULT_NOTIFICATION_CLICK -> setDefaultSound(it.media, Constant.REQUEST_CODE_PERMISSION_WRITE_SETTINGS_NOTIFICATION)
                }
            }.registerInBus(this)

        RxBus.bus.ofType(RxEvent.EventMediaDeleteDialog::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                Logger.d(TAG, "RxBus EventMediaDeleteDialog : action(${it.action})")
                // Every delete dialog event, confirm or cancel, closes and forgets the dialog;
                // only the delete click reaches the presenter.
                mDeleteDialog?.closeDialog()
                mDeleteDialog = null
                if (it.action == Constant.EVENT_MEDIADELETE_DIALOG_DELETE_CLICK) {
                    mPresenter.deleteMedia(it.mediaType, it.media)
                }
            }.registerInBus(this)

        RxBus.bus.ofType(RxEvent.EventMainPresenter::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                Logger.d(TAG, "RxBus EventMainPresenter : action(${it.action})")
                when (it.action) {
                    Constant.EVENT_PRESENTER_MAIN_ERROR -> Toast.makeText(this, it.errMsg, Toast.LENGTH_SHORT).show()
                    // Sends a refresh for the deleted media's type, together with the current
                    // search key.
                    Constant.EVENT_PRESENTER_MAIN_DELETE_OK -> refreshPage(it.mediaType)
                    Constant.EVENT_PRESENTER_MAIN_ADVERT_CLOSE -> mCloseAdDialog = alert(Appcompat, CloseAdDialogBuilder(this, currentTime(), it.advert)).show()
                    Constant.EVENT_PRESENTER_MAIN_ADVERT_INTRO -> showIntroAd(it)
                    // Loads the close advert's image into PrevCloseAdTarget at original size ahead
                    // of time; an advert without an image is skipped.
                    Constant.EVENT_PRESENTER_MAIN_ADVERT_CLOSE_PREV -> if (it.advert.ad_img.isNotEmpty()) {
                        GlideApp.with(this).asBitmap().load(it.advert.ad_img)
                            .into(PrevCloseAdTarget(it.advert, Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL))
                    }
                }
            }.registerInBus(this)
    }

    /**
     * Shown when the advert has an image and ad_i_interval has passed since ad_i_time (0: every
     * start), as CloseAdDialogBuilder times the close advert.
     */
    private fun showIntroAd(event: RxEvent.EventMainPresenter) {
        val currentTime = currentTime()
        // Example in seconds: with interval 3600 and lastTime 1000, the advert shows once
        // currentTime passes 4600. A negative interval never shows it.
        val interval = getPrefs()["ad_i_interval", 0L]
        val lastTime = getPrefs()["ad_i_time", 0L]
        if (event.advert.ad_img.isNotEmpty() && (interval == 0L || (interval > 0L && currentTime > lastTime + interval))) {
            mIntroAdDialog = alert(Appcompat, IntroAdDialogBuilder(this, event.advert)).show()
            // Stored only when the advert is shown, so the interval counts from the last showing.
            getPrefs().put("ad_i_time", currentTime)
        }
    }

    /**
     * Seconds, the unit that ad_i_time and ad_i_interval are compared in.
     */
    private fun currentTime(): Long = System.currentTimeMillis() / 1000L

    private fun startEditorActivity(data: Uri) {
        val intent = Intent(this, EditorActivity::class.java)
        intent.data = data
        // Tells the editor whether it is serving a GET_CONTENT request.
        intent.putExtra(Constant.INTENT_KEY_GET_CONTENT, mWasGetContentIntent)
        startActivityForResult(intent, Constant.REQUEST_CODE_EDIT)
    }

    private fun setDefaultSound(media: MediaModel, requestCode: Int) {
        // When the check passes, the sound is set and confirmed at once. Otherwise the media is
        // parked in mTmpMedia and the check is repeated with true under the same request code,
        // whose result onActivityResult handles.
        if (Common.chkSystemWritePermission(this, requestCode, false)) {
            // The request code also picks the sound type: any code other than the ringtone one
            // sets the notification sound.
            val isRingtone = requestCode == Constant.REQUEST_CODE_PERMISSION_WRITE_SETTINGS_RINGTONE
            RingtoneManager.setActualDefaultRingtoneUri(this,
                if (isRingtone) RingtoneManager.TYPE_RINGTONE else RingtoneManager.TYPE_NOTIFICATION,
                mPresenter.getMediaUri(media))
            Toast.makeText(this,
                if (isRingtone) R.string.msg_saved_default_ringtone else R.string.msg_saved_default_notification,
                Toast.LENGTH_SHORT).show()
        } else {
            mTmpMedia = media
            Common.chkSystemWritePermission(this, requestCode, true)
        }
    }

    private fun checkPermissionContacts(media: MediaModel) {
        // Both contact permissions are asked for together. On denial nothing happens here beyond
        // the library's denied message, and errors go to PermissionContactsErrorConsumer.
        val disposable = TedRx2Permission.with(this)
            .setDeniedMessage(R.string.ted_denied_message)
            .setPermissions(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS)
            .request()
            .subscribe({ tedPermissionResult ->
                if (tedPermissionResult.isGranted) {
                    val intent = Intent(this, ChooseContactActivity::class.java)
                    intent.data = mPresenter.getMediaUri(media)
                    startActivityForResult(intent, Constant.REQUEST_CODE_CHOOSE_CONTACT)
                }
            }, PermissionContactsErrorConsumer)
        disposable.registerInBus(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Logger.d(TAG, "onActivityResult() : $requestCode : $resultCode")

        when (requestCode) {
            // For a GET_CONTENT start, the editor's result code and data go back to the caller
            // unchanged, even on cancel, and the screen closes. Otherwise only RESULT_OK refreshes
            // the saved page.
            Constant.REQUEST_CODE_EDIT -> if (mWasGetContentIntent) {
                setResult(resultCode, data)
                finish()
            } else if (resultCode == Activity.RESULT_OK) {
                refreshPage(Constant.MEDIA_TYPE_SAVE)
            }
            Constant.REQUEST_CODE_PERMISSION_WRITE_SETTINGS_RINGTONE,
            Constant.REQUEST_CODE_PERMISSION_WRITE_SETTINGS_NOTIFICATION -> {
                val media = mTmpMedia
                // Cleared first so a parked media is never reused. The check runs without asking
                // again, so a refusal drops the request instead of reopening the settings screen.
                mTmpMedia = null
                if (media != null && Common.chkSystemWritePermission(this, requestCode, false)) {
                    // Re-enters setDefaultSound, whose check now passes, so it sets the sound and
                    // shows the toast.
                    setDefaultSound(media, requestCode)
                }
            }
        }
    }

    /**
     * Pages in the order of Constant.VIEWPAGER_POS_*, each given its media type and the current
     * search key.
     */
    private inner class MediaPagerAdapter : FragmentPagerAdapter(supportFragmentManager) {

        /**
         * Indexed by pager position, so both arrays need at least getCount entries, in the same
         * order.
         */
        private val mMediaTypes = intArrayOf(Constant.MEDIA_TYPE_SAVE, Constant.MEDIA_TYPE_MUSIC,
            Constant.MEDIA_TYPE_RINGTONE, Constant.MEDIA_TYPE_NOTIFICATION, Constant.MEDIA_TYPE_ALARM)
        private val mTitles = intArrayOf(R.string.type_save, R.string.type_music,
            R.string.type_ringtone, R.string.type_notification, R.string.type_alarm)

        override fun getCount(): Int = Constant.VIEWPAGER_POS_COUNT

        /**
         * Called only when the pager has no fragment for a position, so the key passed here is the
         * one current at creation; later searches reach existing pages through RxBus.
         */
        override fun getItem(position: Int): Fragment = MediaSearchFragment().apply {
            arguments = Bundle().apply {
                putInt(Constant.MEDIA_TYPE_KEY, mMediaTypes[position])
                putString(Constant.SEARCH_KEY, mSearchKey)
            }
        }

        override fun getPageTitle(position: Int): CharSequence = getString(mTitles[position])
    }
}
