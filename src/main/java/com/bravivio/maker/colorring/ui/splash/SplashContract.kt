/*
 * Declares what the splash view and its presenter each expose, so that each can call the other.
 */
package com.bravivio.maker.colorring.ui.splash

import com.bravivio.maker.colorring.ui.BasePresenter
import com.bravivio.maker.colorring.ui.BaseView

object SplashContract {

    interface View : BaseView {

        fun setLoadingProgress(progress: Int)

        fun showDialogForceUpdate(msg: String, pkg: String)

        fun appClose()

        fun checkIntroAdmob()
    }

    interface Presenter : BasePresenter<View> {

        fun startLoading()

        fun fetchFirebaseConfig()
    }
}
