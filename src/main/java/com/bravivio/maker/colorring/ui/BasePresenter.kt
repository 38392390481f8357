package com.bravivio.maker.colorring.ui

/*
BasePresenter Interface

The contract for a Presenter defines that we have a way for a View reference to be injected and for it to be detached.
 */

interface BasePresenter<VIEW : BaseView> {
    /**
     * As MVP advocates weak references to view, Lifecycle callbacks in Activity or Fragment
     * should manually call {@link #attachView(BaseView view)}
     * in {@link android.app.Activity#onCreate Activity#onCreate} or
     * {@link android.app.Fragment#onCreateView Fragment#onCreateView()}
     */
    fun attachView(view: VIEW)
    /**
     * Pairs with attachView. Afterwards the presenter holds no view reference.
     */
    fun detachView()

    fun subscribe()

    /**
     * Pairs with subscribe(). Implementations release the subscriptions they hold here.
     */
    fun unSubscribe()
}
