/*
 * Presenter for the web screen; all of its behavior comes from BasePresenterImpl.
 */
package com.bravivio.maker.colorring.ui.web

import com.bravivio.maker.colorring.ui.BasePresenterImpl

class WebPresenter : BasePresenterImpl<WebContract.View>(), WebContract.Presenter {
}
