/*
 * Declares the view and presenter interfaces for contact picking, and the presenter adds a name
 * search.
 */
package com.bravivio.maker.colorring.ui.choosecontact

import com.bravivio.maker.colorring.ui.BasePresenter
import com.bravivio.maker.colorring.ui.BaseView

/**
 * ChooseContactContract 클래스<br></br>
 */
object ChooseContactContract {

    interface View : BaseView

    interface Presenter : BasePresenter<View> {
        fun searchContacts(searchKey: String)
    }

}
