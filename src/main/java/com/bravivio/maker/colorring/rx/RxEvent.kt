/*
 * Defines immutable event payloads grouped under one holder class. Each payload pairs an Int
 * action code with optional fields. Callers build a nested data class, set only the fields that
 * action needs, and leave the rest at their defaults; value equality and copy come from the data
 * class.
 */
package com.bravivio.maker.colorring.rx

import android.net.Uri

import com.bravivio.maker.colorring.data.model.AdvertModel
import com.bravivio.maker.colorring.data.model.BtnModel
import com.bravivio.maker.colorring.data.model.ContactModel
import com.bravivio.maker.colorring.data.model.MediaModel
import com.bravivio.maker.colorring.ringdroid.soundfile.SoundFile

/**
 * Has no members of its own; the nested classes are static, so they are created without an RxEvent
 * instance.
 */
class RxEvent {

    data class EventService(val action: Int, val message: String = "")

    /**
     * Default model arguments are evaluated per construction, so each event gets its own fresh
     * MediaModel and AdvertModel.
     */
    data class EventMainPresenter(val action: Int, val mediaType: Int = -1, val media: MediaModel = MediaModel(), val advert: AdvertModel = AdvertModel(), val errMsg: String = "")

    /**
     * Unlike most events here, mediaType has no default and must be passed; each default list is a
     * new mutable list per event.
     */
    data class EventMediaSearchPresenter(val action: Int, val mediaType: Int, val medias: MutableList<MediaModel> = mutableListOf(), val adverts: MutableList<AdvertModel> = mutableListOf(), val btns: MutableList<BtnModel> = mutableListOf())

    /**
     * soundFile, lodingPercent, recordProgress and saveUri are nullable, so receivers must handle
     * null.
     */
    data class EventEditorPresenter(val action: Int, val mediaType: Int = -1, val soundFile: SoundFile? = null, val lodingProgress: Int = 0, val lodingPercent: String? = "0%", val recordProgress: String? = "", val saveUri: Uri? = Uri.parse(""), val errMsg: String = "", val closeDialogType: Int = 0, val isCloseActivity: Boolean = false, val loadingKeepGoing: Boolean = false)

    data class EventChooseContactPresenter(val action: Int, val contacts: MutableList<ContactModel> = mutableListOf())

    data class EventMediaSearchAdapter(val action: Int, val mediaType: Int, val media: MediaModel = MediaModel(), val advert: AdvertModel = AdvertModel(), val btn: BtnModel = BtnModel())

    data class EventChooseContactAdapter(val action: Int, val contact: ContactModel = ContactModel())

    data class EventFragmentMainActivity(val action: Int, val mediaType: Int = 0, val media: MediaModel = MediaModel())

    data class EventMainActivityFragment(val action: Int, val mediaType: Int = -1, val refreshMediaType: Int = -1, val searchKey: String = "")

    data class EventRecordAudioDialog(val action: Int)

    data class EventMediaLoadingDialog(val action: Int)

    data class EventMediaSearchMoreDialog(val action: Int, val mediaType: Int = 0, val media: MediaModel = MediaModel())

    data class EventMediaDeleteDialog(val action: Int, val mediaType: Int = 0, val media: MediaModel = MediaModel())

    data class EventMediaSaveDialog(val action: Int, val mediaType: Int = 0, val filename: String = "")

    data class EventMediaSaveLoadingDialog(val action: Int)

    data class EventMediaSaveAfterNotificationDialog(val action: Int, val saveUri: Uri = Uri.parse(""))

    data class EventMediaSaveAfterRingtoneDialog(val action: Int, val saveUri: Uri = Uri.parse(""))
}
