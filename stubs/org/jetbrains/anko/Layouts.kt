// Stand-in for Anko's layout DSL (verticalLayout, linearLayout, frameLayout, imageView, textView
// and the typed containers that give children lparams): only the members this app calls.
@file:Suppress("ClassName")

package org.jetbrains.anko

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/** A LinearLayout whose children get [LinearLayout.LayoutParams] through [lparams]. */
open class _LinearLayout(ctx: Context) : LinearLayout(ctx) {
    /**
     * Gives this child LinearLayout.LayoutParams of [width] x [height], adjusted by [init], and
     * returns the child itself.
     */
    fun <T : View> T.lparams(
        width: Int = wrapContent,
        height: Int = wrapContent,
        init: LinearLayout.LayoutParams.() -> Unit = {}
    ): T {
        val params = LinearLayout.LayoutParams(width, height)
        params.init()
        layoutParams = params
        return this
    }
}

/** A FrameLayout whose children get [FrameLayout.LayoutParams] through [lparams]. */
open class _FrameLayout(ctx: Context) : FrameLayout(ctx) {
    /**
     * Gives this child FrameLayout.LayoutParams of [width] x [height], adjusted by [init], and
     * returns the child itself.
     */
    fun <T : View> T.lparams(
        width: Int = wrapContent,
        height: Int = wrapContent,
        init: FrameLayout.LayoutParams.() -> Unit = {}
    ): T {
        val params = FrameLayout.LayoutParams(width, height)
        params.init()
        layoutParams = params
        return this
    }
}

/** The context new children of this parent are created with. */
private val ViewManager.parentContext: Context
    get() = (this as? View)?.context
        ?: throw IllegalStateException("the view DSL needs a View parent, got ${this.javaClass.name}")

/** Runs [init] on [view], then adds it to this parent with the parent's default layout params. */
private fun <T : View> ViewManager.addChild(view: T, init: T.() -> Unit): T {
    view.init()
    if (this is ViewGroup) {
        addView(view)
    } else {
        addView(view, ViewGroup.LayoutParams(wrapContent, wrapContent))
    }
    return view
}

/** Adds a vertical LinearLayout built by [init]. */
fun ViewManager.verticalLayout(init: _LinearLayout.() -> Unit = {}): _LinearLayout {
    val layout = _LinearLayout(parentContext)
    layout.orientation = LinearLayout.VERTICAL
    return addChild(layout, init)
}

/** Adds a LinearLayout (horizontal, the platform default) built by [init]. */
fun ViewManager.linearLayout(init: _LinearLayout.() -> Unit = {}): _LinearLayout =
    addChild(_LinearLayout(parentContext), init)

/** Adds a FrameLayout built by [init]. */
fun ViewManager.frameLayout(init: _FrameLayout.() -> Unit = {}): _FrameLayout =
    addChild(_FrameLayout(parentContext), init)

/** Adds an ImageView set up by [init]. */
fun ViewManager.imageView(init: ImageView.() -> Unit = {}): ImageView =
    addChild(ImageView(parentContext), init)

/** Adds a TextView set up by [init]. */
fun ViewManager.textView(init: TextView.() -> Unit = {}): TextView =
    addChild(TextView(parentContext), init)
