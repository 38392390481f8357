package com.bravivio.maker.colorring.helper

import android.util.Log

/**
 * Thin wrapper over android.util.Log, so every class logs the same way.
 */
object Logger {

    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun e(tag: String, msg: String, tr: Throwable? = null) {
        Log.e(tag, msg, tr)
    }
}
