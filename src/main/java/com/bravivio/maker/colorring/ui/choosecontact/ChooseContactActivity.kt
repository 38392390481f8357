/*
 * Lets the user pick a contact and assigns that contact the ringtone whose URI came as the
 * launching intent's data. On creation it subscribes to two RxBus event types, builds the list and
 * search box, and asks the presenter for all contacts. The presenter replies with an event whose
 * contacts replace the adapter's items, and typing in the filter reruns the search with the
 * current text. Tapping a row makes the adapter post an event, which this activity handles by
 * writing the custom ringtone into the contacts provider, showing a toast and finishing.
 */
package com.bravivio.maker.colorring.ui.choosecontact

import android.content.ContentValues
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.Toast

import com.bravivio.maker.colorring.R
import com.bravivio.maker.colorring.data.Constant
import com.bravivio.maker.colorring.data.model.ContactModel
import com.bravivio.maker.colorring.helper.Logger
import com.bravivio.maker.colorring.rx.RxBus
import com.bravivio.maker.colorring.rx.RxEvent
import com.bravivio.maker.colorring.rx.registerInBus
import com.bravivio.maker.colorring.ui.BaseActivity
import com.bravivio.maker.colorring.ui.view.recyclerview.DividerItemDecorationContact

import io.reactivex.android.schedulers.AndroidSchedulers

class ChooseContactActivity : BaseActivity<ChooseContactContract.View, ChooseContactPresenter>(), ChooseContactContract.View {

    // ----------------------------------------
    // Constant & Variable
    // ----------------------------------------
    companion object {
        private val TAG = "ChooseContactActivity"
    }

    /**
     * Created with this activity as its Context, which the presenter uses for its contacts query.
     */
    override var mPresenter: ChooseContactPresenter = ChooseContactPresenter(this)
    private val mContext: ChooseContactActivity = this
    private lateinit var mAdapter: ChooseContactAdapter

    /**
     * Read from the launching intent in onCreate; its string form is what gets stored as the
     * chosen contact's ringtone.
     */
    private var mRingtoneUri: Uri? = null

    // ----------------------------------------
    // Life Cycle
    // ----------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.d(TAG, "onCreate()")

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_choosecontact)

        mRingtoneUri = intent.data

        // Subscribers are set up before the first search, and initView runs before it too, so the
        // result event has a listener and the lateinit mAdapter is set when the event is handled.
        rxBusEventListen()

        initView()
        searchContacts()
    }

    private fun rxBusEventListen() {

        // Drops any subscriptions already kept under this activity, so running this again does not
        // add a second handler for each event.
        RxBus.unregister(this)

        // EventChooseContactPresenter Message Receive
        RxBus.bus.ofType(RxEvent.EventChooseContactPresenter::class.java).observeOn(AndroidSchedulers.mainThread()).subscribe {
            Logger.d(TAG, "RxBus EventChooseContactPresenter : action(${it.action})")

            // Runs on the main thread because of observeOn; the search result replaces all adapter
            // rows rather than appending to them.
            when (it.action) {
                Constant.EVENT_PRESENTER_CHOOSECONTACT_SEARCH -> {
                    mAdapter.addItems(it.contacts)
                }
            }
        }.registerInBus(this)

        // EventChooseContactAdapter Message Receive
        RxBus.bus.ofType(RxEvent.EventChooseContactAdapter::class.java).observeOn(AndroidSchedulers.mainThread()).subscribe {
            Logger.d(TAG, "RxBus EventChooseContactAdapter : action(${it.action})")

            when (it.action) {
                Constant.EVENT_ADAPTER_CHOOSECONTACT_ITEM_CLICK -> {
                    val contact = it.contact
                    // The contact comes from the tapped row's click listener; assigning ends with
                    // finish(), so only one contact is set per launch.
                    assignRingtoneToContact(contact)
                }
            }
        }.registerInBus(this)
    }

    override fun onResume() {
        super.onResume()
        // The presenter's subscription covers only the visible period: it starts on resume and is
        // released on pause.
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

    override fun onDestroy() {
        Logger.d(TAG, "onDestroy()")

        // Uses the same key as registerInBus(this), so both event subscriptions are released
        // before the activity goes away.
        RxBus.unregister(this)
        super.onDestroy()

    }

    // ----------------------------------------
    // Custom Method
    // ----------------------------------------
    private fun activityClose() {
        finish()
    }

    // ----------------------------------------
    // Init View
    // ----------------------------------------

    private fun initView() {
        Logger.d(TAG, "initView()")

        // The list starts with one default ContactModel, so until the first search result arrives
        // the adapter reports one regular row instead of its empty placeholder.
        val items : MutableList<ContactModel> = mutableListOf()
        items.add(ContactModel())
        mAdapter = ChooseContactAdapter(mContext, items)

        val et_choosecontact_filter = findViewById<EditText>(R.id.choosecontact_search_filter)
        // mutate() gives this field its own drawable state, so the color filter tints only this
        // view and not other views that share the same drawable.
        et_choosecontact_filter.background.mutate().setColorFilter(ContextCompat.getColor(mContext, R.color.colorBorderChooseContactDivider), PorterDuff.Mode.SRC_ATOP)

        val rv_choosecontact = findViewById<RecyclerView>(R.id.choosecontact_recycler_view)
        rv_choosecontact.adapter = mAdapter
        rv_choosecontact.setHasFixedSize(true)
        // A span count of one lays the rows out as a single column.
        val layoutManager = GridLayoutManager(mContext, 1)
        rv_choosecontact.layoutManager = layoutManager
        rv_choosecontact.addItemDecoration(DividerItemDecorationContact(mContext))

        val et_filter = findViewById<EditText>(R.id.choosecontact_search_filter)
        et_filter.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable) {

                val et_choosecontact_filter_str = et_filter.text.toString()
                Logger.d(TAG, "afterTextChanged : ${et_choosecontact_filter_str}")

                // Every edit runs a new provider query with the full current text; clearing the
                // field passes an empty key, which lists all contacts again.
                searchContacts(et_choosecontact_filter_str)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

        })
    }

    /**
     * The default empty key asks for every contact; the presenter sends the result back over RxBus
     * rather than returning it.
     */
    private fun searchContacts(searchKey: String = "") {
        mPresenter.searchContacts(searchKey)
    }

    private fun assignRingtoneToContact(contact: ContactModel) {

        val contactID = contact.id
        val contactName = contact.display_name

        // Appends the row ID to the contacts URI, e.g. ID 42 gives the contacts content URI ending
        // in /42, so the update targets that one contact.
        val contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactID.toString())
        val values = ContentValues()

        Logger.d(TAG, "assignRingtoneToContact mRingtoneUri : $mRingtoneUri")
        Logger.d(TAG, "assignRingtoneToContact uri : $contactUri")

        // The ringtone URI is stored as text in the contact's custom ringtone column, replacing
        // any earlier value.
        values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, mRingtoneUri.toString());
        contentResolver.update(contactUri, values, null, null)

        val msg = getString(R.string.msg_success_contact_ringtone)
        // The contact's display name fills the placeholder in the success message.
        val msg_result = String.format(msg, contactName)
        val toast = Toast.makeText(this@ChooseContactActivity, msg_result, Toast.LENGTH_SHORT)
        toast.show()

        activityClose()
    }
}
