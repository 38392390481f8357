/*
 * Logs any error from the contacts permission check at error level under the MainActivity tag, and
 * does nothing else.
 */
package com.bravivio.maker.colorring.ui.main

import com.bravivio.maker.colorring.helper.Logger

import io.reactivex.functions.Consumer

object PermissionContactsErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        Logger.e(TAG, "checkPermissionContacts error", t)
    }

    private val TAG = "MainActivity"
}
