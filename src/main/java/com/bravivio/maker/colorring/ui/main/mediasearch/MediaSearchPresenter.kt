/*
 * Searches two storage sources for media at the same time and gathers their results into one
 * shared list, which is posted on RxBus once both searches finish. Each search runs on an IO
 * thread, and the lists are added to mMedias on the main thread. searchAdverts and searchBtns read
 * rows from DbManager on the calling thread. The rows are looked up by a position string chosen
 * from the media type and posted with their own event codes. Results go out only through RxBus,
 * not through the View.
 */
package com.bravivio.maker.colorring.ui.main.mediasearch

import com.bravivio.maker.colorring.BaseApplication
import com.bravivio.maker.colorring.data.Constant
import com.bravivio.maker.colorring.data.db.DbManager
import com.bravivio.maker.colorring.data.model.MediaModel
import com.bravivio.maker.colorring.extension.getMedia
import com.bravivio.maker.colorring.helper.Logger
import com.bravivio.maker.colorring.rx.RxBus
import com.bravivio.maker.colorring.rx.RxEvent
import com.bravivio.maker.colorring.ui.BasePresenterImpl
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class MediaSearchPresenter : BasePresenterImpl<MediaSearchContract.View>(),
    MediaSearchContract.Presenter {

    private val mContext = BaseApplication.getBaseApplicationContext()
    /**
     * Holds the results of the current search only: searchMedia clears it first, then passes it in
     * the list event.
     */
    private val mMedias = mutableListOf<MediaModel>()


    override fun searchMedia(mediaType: Int, searchKey: String) {
        // Results from both sources collect in this list, so the previous search still running is
        // dropped and the list cleared first, keeping a new search from appending to it.
        mDisposables.clear()
        mMedias.clear()

        // fromCallable holds off the getMedia call until subscription, so the lookup runs on the
        // io scheduler and not on the caller's thread.
        val searchDeviceObservable = Observable.fromCallable {
            mContext.getMedia(
                Constant.SDCARD_INTERNAL,
                mediaType,
                searchKey
            )
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

        // Same lookup against Constant.SDCARD_EXTERNAL; each source has its own subscribeOn, so
        // the two run at the same time.
        val searchServerObservable = Observable.fromCallable {
            mContext.getMedia(
                Constant.SDCARD_EXTERNAL,
                mediaType,
                searchKey
            )
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

        // mergeDelayError passes on each source's list in the order they finish. onComplete runs
        // after both finish; if either fails, onError runs then instead, with the other's results.
        // The error also waits behind the lists here, so none of them is dropped.
        val disposable = Observable.mergeDelayError(searchDeviceObservable, searchServerObservable)
            .observeOn(AndroidSchedulers.mainThread(), true)
            .subscribe(
                { medias ->
                    Logger.d(TAG, "searchMedia success : ${medias.size}")
                    // Empty lists add nothing. If one source returns 3 items and the other 2,
                    // mMedias holds 5 when the event fires, in the order the sources finished.
                    if (medias.size > 0) {
                        for (i in 0 until medias.size) {
                            mMedias.add(medias[i])
                        }
                    }
                },
                { error ->
                    Logger.e(TAG, "searchMedia error", error)
                    // A list event is still sent on failure, so a receiver waiting for it is not
                    // left hanging.
                    RxBus.send(RxEvent.EventMediaSearchPresenter(Constant.EVENT_PRESENTER_MEDIASEARCH_LIST, mediaType, mMedias))
                },
                {
                    Logger.d(TAG, "searchMedia complete")
                    RxBus.send(RxEvent.EventMediaSearchPresenter(Constant.EVENT_PRESENTER_MEDIASEARCH_LIST, mediaType, mMedias))
                }
            )
        mDisposables.add(disposable)
    }


    /**
     * Runs the database read on the calling thread and sends the event straight away; nothing is
     * added to mDisposables.
     */
    override fun searchAdverts(mediaType: Int) {
        Logger.d(TAG, "searchAdverts : $mediaType")

        val manager = DbManager()
        val advertRows = manager.getAdvertRowsFromAdPos(getAdPos(mediaType))
        RxBus.send(RxEvent.EventMediaSearchPresenter(Constant.EVENT_PRESENTER_MEDIASEARCH_ADVERT, mediaType = mediaType, adverts = advertRows))
    }

    /**
     * Any media type not matched here, including unknown values, falls back to AD_POS_SAVE.
     */
    private fun getAdPos(mediaType: Int): String {
        return when (mediaType) {
            Constant.MEDIA_TYPE_RINGTONE -> Constant.AD_POS_RINGTONE
            Constant.MEDIA_TYPE_NOTIFICATION -> Constant.AD_POS_NOTIFICATION
            Constant.MEDIA_TYPE_ALARM -> Constant.AD_POS_ALARM
            Constant.MEDIA_TYPE_MUSIC -> Constant.AD_POS_MUSIC
            else -> Constant.AD_POS_SAVE
        }
    }

    override fun searchBtns(mediaType: Int) {
        Logger.d(TAG, "searchBtns : $mediaType")

        val manager = DbManager()
        val btnRows = manager.getBtnRowsFromBtnPos(getBtnPos(mediaType))
        RxBus.send(RxEvent.EventMediaSearchPresenter(Constant.EVENT_PRESENTER_MEDIASEARCH_BTN, mediaType = mediaType, btns = btnRows))
    }

    /**
     * Same mapping as getAdPos but for button positions; unmatched types use BTN_POS_SAVE.
     */
    private fun getBtnPos(mediaType: Int): String {
        return when (mediaType) {
            Constant.MEDIA_TYPE_RINGTONE -> Constant.BTN_POS_RINGTONE
            Constant.MEDIA_TYPE_NOTIFICATION -> Constant.BTN_POS_NOTIFICATION
            Constant.MEDIA_TYPE_ALARM -> Constant.BTN_POS_ALARM
            Constant.MEDIA_TYPE_MUSIC -> Constant.BTN_POS_MUSIC
            else -> Constant.BTN_POS_SAVE
        }
    }

    companion object {
        private const val TAG = "MediaSearchPresenter"
    }
}
