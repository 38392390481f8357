/*
 * ListActivity counterpart of BaseActivity: subclasses provide mPresenter, which receives this
 * activity as its view after super.onCreate and is detached after super.onDestroy.
 */
package com.bravivio.maker.colorring.ui

import android.app.ListActivity
import android.os.Bundle

import com.bravivio.maker.colorring.helper.Logger

/**
 * BaseListActivity
 */
abstract class BaseListActivity<VIEW : BaseView, PRESENTER : BasePresenter<in VIEW>> : ListActivity(), BaseView {
    companion object {
        private const val TAG = "BaseActivity"
    }

    protected abstract var mPresenter: PRESENTER

    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.d(TAG, "onCreate() : ${this.javaClass.simpleName}")

        super.onCreate(savedInstanceState)
        // The unchecked cast assumes the subclass also implements VIEW, and mPresenter must be set
        // before onCreate runs.
        mPresenter.attachView(this as VIEW)
    }

    override fun onDestroy() {
        Logger.d(TAG, "onDestroy() : ${this.javaClass.simpleName}")

        super.onDestroy()
        mPresenter.detachView()
    }
}
