// Stand-in for Anko's alert dialog DSL (AlertBuilder, alert, customView): only the members this
// app calls.
package org.jetbrains.anko

import android.content.Context
import android.content.DialogInterface
import android.support.annotation.StringRes
import android.view.KeyEvent
import android.view.View
import android.view.ViewManager

/**
 * Collects the settings of one dialog and builds it. Every setter below only records its value on
 * the underlying platform builder; nothing is shown until [show].
 */
interface AlertBuilder<out D : DialogInterface> {
    /** The context the dialog (and its custom view) is built with. */
    val ctx: Context

    /** Whether Back or a touch outside may cancel the dialog. Defaults to true. */
    var isCancelable: Boolean

    /**
     * Same as assigning [isCancelable]. It returns the builder so that its JVM signature differs
     * from the property's setter, which lets both `isCancelable = x` and `setCancelable(x)`
     * compile on this Kotlin interface.
     */
    fun setCancelable(value: Boolean): AlertBuilder<D>

    fun setMessage(message: CharSequence)

    /** Uses [view] as the dialog's body. The DSL form is the [customView] extension below. */
    fun customView(view: View)

    /** Adds the positive button; a click calls [onClicked] with the dialog, which then closes. */
    fun positiveButton(@StringRes buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit)

    /** Adds the negative button; a click calls [onClicked] with the dialog, which then closes. */
    fun negativeButton(@StringRes buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit)

    /**
     * Every key event the dialog receives (down and up alike) goes to [handler]; returning true
     * consumes it, false leaves it to the dialog's own handling (Back cancels when cancelable).
     */
    fun onKeyPressed(handler: (dialog: DialogInterface, keyCode: Int, e: KeyEvent) -> Boolean)

    /** Creates the dialog and shows it. */
    fun show(): D
}

/** Makes the builder for one kind of dialog, e.g. [org.jetbrains.anko.appcompat.v7.Appcompat]. */
typealias AlertBuilderFactory<D> = (Context) -> AlertBuilder<D>

/** Creates a builder with [factory], applies [init] to it and returns it, not yet shown. */
fun <D : DialogInterface> Context.alert(
    factory: AlertBuilderFactory<D>,
    init: AlertBuilder<D>.() -> Unit
): AlertBuilder<D> = factory(this).apply(init)

/**
 * Builds the dialog body with the view DSL: [dsl] runs on a FrameLayout created with the
 * builder's context, and that FrameLayout becomes the dialog's view.
 */
fun AlertBuilder<*>.customView(dsl: ViewManager.() -> Unit) {
    val container = _FrameLayout(ctx)
    container.dsl()
    customView(container)
}
