/*
 * Empty MVP contract that pairs WebActivity as the View with WebPresenter; neither interface adds
 * members to its base.
 */
package com.bravivio.maker.colorring.ui.web

import com.bravivio.maker.colorring.ui.BasePresenter
import com.bravivio.maker.colorring.ui.BaseView

object WebContract {

    interface Presenter : BasePresenter<View> {
    }

    interface View : BaseView {

    }
}
