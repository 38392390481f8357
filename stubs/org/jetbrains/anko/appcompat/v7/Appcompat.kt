// Stand-in for Anko's appcompat alert support (Appcompat and its builder): only the members this
// app calls. Dialogs are android.support.v7.app.AlertDialog from support library 28.
package org.jetbrains.anko.appcompat.v7

import android.content.Context
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.view.KeyEvent
import android.view.View
import org.jetbrains.anko.AlertBuilder

/** Passed to alert(...) to get an appcompat AlertDialog builder. */
object Appcompat : (Context) -> AlertBuilder<AlertDialog> {
    override fun invoke(ctx: Context): AlertBuilder<AlertDialog> = AppcompatAlertBuilder(ctx)
}

/** Records each setting on an [AlertDialog.Builder] made with [ctx]. */
class AppcompatAlertBuilder(override val ctx: Context) : AlertBuilder<AlertDialog> {
    private val builder = AlertDialog.Builder(ctx)

    override var isCancelable: Boolean = true
        set(value) {
            field = value
            builder.setCancelable(value)
        }

    override fun setCancelable(value: Boolean): AlertBuilder<AlertDialog> {
        isCancelable = value
        return this
    }

    override fun setMessage(message: CharSequence) {
        builder.setMessage(message)
    }

    override fun customView(view: View) {
        builder.setView(view)
    }

    override fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    override fun negativeButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    override fun onKeyPressed(handler: (dialog: DialogInterface, keyCode: Int, e: KeyEvent) -> Boolean) {
        builder.setOnKeyListener { dialog, keyCode, event -> handler(dialog, keyCode, event) }
    }

    override fun show(): AlertDialog = builder.show()
}
