package com.bravivio.maker.colorring.ui

import com.bravivio.maker.colorring.helper.Logger

import io.reactivex.disposables.CompositeDisposable

import java.lang.ref.WeakReference

/*
BasePresenter Interface

The contract for a Presenter defines that we have a way for a View reference to be injected and for it to be detached.
 */

abstract class BasePresenterImpl<VIEW : BaseView> : BasePresenter<VIEW> {

    companion object {
        private const val TAG = "BasePresenterImpl"
    }

    // MVP
    // attachView, detachView
    // Using a WeakReference, so that there should never be any memory leaks by referencing to it in your Presenters
    private var weakReference: WeakReference<VIEW>? = null
    /**
     * Read through the weak reference, so it is null before attach, after detach, or once the view
     * is collected. Check it on each use.
     */
    protected var mView: VIEW? = null
    get() {
        return weakReference?.get()
    }

    // RxJava
    // subscribe
    protected val mDisposables: CompositeDisposable

    init {
        mDisposables = CompositeDisposable()
    }

    /* View Attaching/Detaching method start */
    private val isViewAttached: Boolean
    get() = weakReference != null && weakReference!!.get() != null

    override fun attachView(view: VIEW) {
        Logger.d(TAG, "attachView() : ${this.javaClass.simpleName}")
        // A second attach is ignored while the first view is alive. A detached or collected
        // reference is replaced.
        if (!isViewAttached) weakReference = WeakReference(view)
    }

    override fun detachView() {
        Logger.d(TAG, "detachView() : ${this.javaClass.simpleName}")
        weakReference?.clear()
        // Later mView reads return null until attachView is called again.
        weakReference = null
    }
    /* View Attaching/Detaching method end*/

     /* Rx Event Control Start */
     override fun subscribe() {
         Logger.d(TAG, "subscribe() : ${this.javaClass.simpleName}")
     }

     override fun unSubscribe() {
         Logger.d(TAG, "unSubscribe() : ${this.javaClass.simpleName}")
         // clear() disposes current subscriptions but leaves mDisposables usable, so new ones can
         // be added later.
         mDisposables.clear()
     }
    /* Rx Event Control End */
}
