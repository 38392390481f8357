/*
 * Queries the contacts provider for contacts whose display name contains a search key, or for all
 * contacts when the key is empty. It sends the rows back as an RxBus event rather than returning
 * them. Rows are sorted so that starred and often-contacted contacts come first. The query runs on
 * the calling thread, and the event is sent even when the query fails, carrying whatever rows were
 * read.
 */
package com.bravivio.maker.colorring.ui.choosecontact

import android.content.Context
import android.provider.ContactsContract

import com.bravivio.maker.colorring.data.Constant
import com.bravivio.maker.colorring.data.model.ContactModel
import com.bravivio.maker.colorring.helper.Logger
import com.bravivio.maker.colorring.rx.RxBus
import com.bravivio.maker.colorring.rx.RxEvent
import com.bravivio.maker.colorring.ui.BasePresenterImpl

/**
 * ChooseContactPresenter 활동과 관련된 Presenter 객체
 */
class ChooseContactPresenter(private val ctx: Context) : BasePresenterImpl<ChooseContactContract.View>(), ChooseContactContract.Presenter {

    companion object {
        private val TAG = "ChooseContactPresenter"
    }

    override fun searchContacts(searchKey: String) {
        // Filled row by row; if an exception stops the read, the rows already added are still
        // sent.
        val contactModelList: MutableList<ContactModel> = mutableListOf()

        try {
            // These are the six columns read into each ContactModel below; getColumnIndexOrThrow
            // needs each of them to be in this projection.
            val projection = arrayOf(
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.CUSTOM_RINGTONE,
                    ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.LAST_TIME_CONTACTED,
                    ContactsContract.Contacts.STARRED,
                    ContactsContract.Contacts.TIMES_CONTACTED
            )

            val selection: String

            val selectionArgs_l = mutableListOf<String>()
            // The key is bound as an argument, so its text is not parsed as SQL, although % and _
            // inside it still act as LIKE wildcards; e.g. the key "an" becomes "%an%" and matches
            // names containing "an" anywhere.
            if (searchKey.isNotEmpty()) {
                selection = "(${ContactsContract.Contacts.DISPLAY_NAME} LIKE ?)"
                selectionArgs_l.add("%$searchKey%")
            } else {
                // With no key there is no LIKE clause and no arguments, so no name filter is
                // applied.
                selection = ""
            }
            val selectionArgs = selectionArgs_l.toTypedArray()

            // Starred contacts come first, then the order is by times contacted and by last
            // contact time, both descending, and display name A to Z breaks any remaining ties.
            val sortOrder = (ContactsContract.Contacts.STARRED + " DESC, "
                    + ContactsContract.Contacts.TIMES_CONTACTED + " DESC, "
                    + ContactsContract.Contacts.LAST_TIME_CONTACTED + " DESC, "
                    + ContactsContract.Contacts.DISPLAY_NAME + " ASC"
                    )

            val cursor = ctx.contentResolver.query(ContactsContract.Contacts.CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    sortOrder)

            // use closes the cursor even if reading a row throws; a null cursor or one with no
            // rows leaves the list empty.
            cursor.use { cursor ->

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        val contactModel = ContactModel()
                        contactModel.id = cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID))
                        // Null strings become empty strings so the adapter can test them with
                        // isNotEmpty.
                        contactModel.custom_ringtone = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.CUSTOM_RINGTONE)) ?: ""
                        contactModel.display_name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME)) ?: ""
                        contactModel.last_time_contacted = cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.LAST_TIME_CONTACTED))
                        contactModel.starred = cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.STARRED))
                        contactModel.times_contacted = cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.TIMES_CONTACTED))

                        contactModelList.add(contactModel)

                        Logger.d(TAG, "contact : $contactModel")

                    } while (cursor.moveToNext())
                }
            }
        } catch (e: SecurityException) {
            // The provider throws this when contacts may not be read, e.g. without the contacts
            // permission; the search then yields an empty or partial list.
            Logger.e(TAG, "searchContacts SecurityException", e)
        } catch (e: Exception) {
            // Any other failure, including a missing column reported by getColumnIndexOrThrow, is
            // only logged.
            Logger.e(TAG, "searchContacts Exception", e)
        }

        // Sent after every call, on success or failure, so the activity's list is always replaced
        // with the latest result.
        RxBus.send(RxEvent.EventChooseContactPresenter(Constant.EVENT_PRESENTER_CHOOSECONTACT_SEARCH, contactModelList))
    }

}
