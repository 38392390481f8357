/*
 * Declares the main screen's view, which can close the app, and its presenter, which deletes media
 * and looks up adverts.
 */
package com.bravivio.maker.colorring.ui.main

import com.bravivio.maker.colorring.data.model.MediaModel
import com.bravivio.maker.colorring.ui.BasePresenter
import com.bravivio.maker.colorring.ui.BaseView

object MainContract {
    interface View : BaseView {
        fun appClose()
    }
    interface Presenter : BasePresenter<View> {
        fun deleteMedia(mediaType: Int, media: MediaModel)
        fun searchAdvert(ad_pos: String)
    }
}
