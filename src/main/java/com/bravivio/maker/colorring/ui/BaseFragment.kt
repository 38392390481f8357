/*
 * Base support Fragment that inflates a layout and binds a presenter to its lifecycle: subclasses
 * give layoutResource and mPresenter, and the view is attached in onCreateView but detached only
 * in onDestroy, not onDestroyView.
 */
package com.bravivio.maker.colorring.ui

import android.os.Bundle
import android.support.annotation.LayoutRes
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.bravivio.maker.colorring.helper.Logger

/**
 * BaseFragment
 */
abstract class BaseFragment<VIEW: BaseView, PRESENTER: BasePresenter<in VIEW>> : Fragment(), BaseView {

    companion object {
        private const val TAG = "BaseFragment"
    }

    @get:LayoutRes
    protected abstract val layoutResource: Int
    protected abstract var mPresenter: PRESENTER

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Logger.d(TAG, "onCreateView() : ${this.javaClass.simpleName}")

        super.onCreateView(inflater, container, savedInstanceState)
        // The unchecked cast assumes the subclass implements VIEW.
        mPresenter.attachView(this as VIEW)

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(layoutResource, container, false)
    }

    override fun onDestroy() {
        Logger.d(TAG, "onDestroy() : ${this.javaClass.simpleName}")

        super.onDestroy()
        mPresenter.detachView()
    }
}
