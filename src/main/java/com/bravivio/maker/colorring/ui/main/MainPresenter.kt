/*
 * Deletes a media file together with its MediaStore audio row, and looks up adverts by position.
 * It returns no values: every outcome is posted as an RxEvent.EventMainPresenter on RxBus, so the
 * view learns the result only by listening for these events. getMediaUri turns a media record into
 * the content URI that deleteMedia removes.
 */
package com.bravivio.maker.colorring.ui.main

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore

import com.bravivio.maker.colorring.R
import com.bravivio.maker.colorring.data.Constant
import com.bravivio.maker.colorring.data.db.DbManager
import com.bravivio.maker.colorring.data.model.MediaModel
import com.bravivio.maker.colorring.helper.Logger
import com.bravivio.maker.colorring.rx.RxBus
import com.bravivio.maker.colorring.rx.RxEvent
import com.bravivio.maker.colorring.ui.BasePresenterImpl

import java.io.File

class MainPresenter(private val ctx: Context) : BasePresenterImpl<MainContract.View>(), MainContract.Presenter {
    
    companion object {
        private const val TAG = "MainPresenter"
    }
    
    /**
     * Checks run in this order: empty path, then missing URI, then failed file deletion. Each
     * posts the same error string and stops. The first two leave both the file and the MediaStore
     * row untouched.
     */
    override fun deleteMedia(mediaType: Int, media: MediaModel) {
        Logger.d(TAG, "deleteMedia : $mediaType : $media")
        
        if (media.data.isEmpty()) {
            Logger.e(TAG, "media.data empty")
    
            val errStr = ctx.resources.getString(R.string.err_media_delete)
            RxBus.send(RxEvent.EventMainPresenter(Constant.EVENT_PRESENTER_MAIN_ERROR, errMsg = errStr))
            return
        }
        
        // Null whenever sdcard matches neither storage constant.
        val deleteUri = getMediaUri(media)
        if (deleteUri == null) {
            Logger.e(TAG, "deleteUri null")
    
            val errStr = ctx.resources.getString(R.string.err_media_delete)
            RxBus.send(RxEvent.EventMainPresenter(Constant.EVENT_PRESENTER_MAIN_ERROR, errMsg = errStr))
            return
        }
        Logger.d(TAG, "deleteMedia deleteUri : $deleteUri")
        
        val file = File(media.data)
        val result = file.delete()
        if (!result) {
            Logger.e(TAG, "file delete error")
            
            val errStr = ctx.resources.getString(R.string.err_media_delete)
            RxBus.send(RxEvent.EventMainPresenter(Constant.EVENT_PRESENTER_MAIN_ERROR, errMsg = errStr))
    
            // The MediaStore row is still removed even though the file stays on disk, so the row
            // and the file can end up out of step.
            ctx.contentResolver.delete(deleteUri, null, null)
            return
        }
    
        // DB delete
        ctx.contentResolver.delete(deleteUri, null, null)
        // Only the success event carries mediaType and the media record back to listeners.
        RxBus.send(RxEvent.EventMainPresenter(Constant.EVENT_PRESENTER_MAIN_DELETE_OK, mediaType, media))
        
    }
    
    /**
     * Picks the internal or external audio table from media.sdcard and appends media.id; for
     * example, id 42 on external storage gives EXTERNAL_CONTENT_URI with "/42" appended. Any other
     * sdcard value leaves the result null.
     */
    fun getMediaUri(media: MediaModel): Uri? {
        
        var mediaUri: Uri? = null
        
        if (media.sdcard == Constant.SDCARD_INTERNAL) {                                                                            // internal
            mediaUri = ContentUris.withAppendedId(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, media.id)
        } else if (media.sdcard == Constant.SDCARD_EXTERNAL) {                                                                     // external
            mediaUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, media.id)
        }
        
        return mediaUri
    }
    
    /**
     * The event sent depends only on ad_pos: the close position sends ADVERT_CLOSE, the intro
     * position sends ADVERT_INTRO, and any other value, including an unknown one, sends
     * ADVERT_CLOSE_PREV. Each event carries whatever the database lookup returned.
     */
    override fun searchAdvert(ad_pos: String) {
        Logger.d(TAG, "searchAdvert : $ad_pos")
    
        // A new DbManager is created on each call, and the lookup runs before the branch, so it
        // happens for every position.
        val db = DbManager()
        val advert = db.getAdvertRowFromAdPos(ad_pos)
        if (ad_pos == Constant.AD_POS_CLOSE) {
            RxBus.send(RxEvent.EventMainPresenter(Constant.EVENT_PRESENTER_MAIN_ADVERT_CLOSE, advert = advert))
        } else if (ad_pos == Constant.AD_POS_INTRO) {
            RxBus.send(RxEvent.EventMainPresenter(Constant.EVENT_PRESENTER_MAIN_ADVERT_INTRO, advert = advert))
        } else {
            RxBus.send(RxEvent.EventMainPresenter(Constant.EVENT_PRESENTER_MAIN_ADVERT_CLOSE_PREV, advert = advert))
        }
        
    }
    
}
