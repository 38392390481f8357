/*
 * Key handler for the intro advert dialog: back dismisses it through the activity's
 * mIntroAdDialog.
 */
package com.bravivio.maker.colorring.ui.main

import android.content.DialogInterface
import android.view.KeyEvent

import org.jetbrains.anko.AlertBuilder

class IntroAdKeyListener(val introDialogBuilder: IntroAdDialogBuilder, val builder : AlertBuilder<*>) : (DialogInterface, Int, KeyEvent) -> Boolean {
    override fun invoke(id: DialogInterface, key: Int, e: KeyEvent): Boolean {
        when (key) {
            KeyEvent.KEYCODE_BACK -> {
                // dissmiss
                introDialogBuilder.activity.mIntroAdDialog?.dismiss()
            }
        }
        // Returns true for every key, so the dialog consumes all key events, not just back.
        return true
    }
}
