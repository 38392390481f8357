package com.bravivio.maker.colorring.data.model

import java.io.Serializable

/**
 * Property names mirror the ContactsContract.Contacts columns that ChooseContactPresenter reads.
 */
data class ContactModel(
    var id: Long = 0L,
    var custom_ringtone: String = "",
    var display_name: String = "",
    var last_time_contacted: Long = 0L,
    var starred: Long = 0L,
    var times_contacted: Long = 0L
) : Serializable
