/*
 * Pairs the media search view, which adds nothing to BaseView, with a presenter that offers three
 * searches, each chosen by media type.
 */
package com.bravivio.maker.colorring.ui.main.mediasearch

import com.bravivio.maker.colorring.ui.BasePresenter
import com.bravivio.maker.colorring.ui.BaseView

object MediaSearchContract {

    interface View : BaseView {

    }

    interface Presenter : BasePresenter<MediaSearchContract.View> {
        fun searchBtns(mediaType: Int)
        fun searchMedia(mediaType: Int, searchKey: String)
        fun searchAdverts(mediaType: Int)
    }
}
