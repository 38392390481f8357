// Stand-in for Anko's view property helpers (paddings, backgroundResource, textColorResource):
// only the members this app calls.
package org.jetbrains.anko

import android.support.annotation.ColorRes
import android.support.annotation.DrawableRes
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.TextView

var View.topPadding: Int
    get() = paddingTop
    set(value) = setPadding(paddingLeft, value, paddingRight, paddingBottom)

var View.bottomPadding: Int
    get() = paddingBottom
    set(value) = setPadding(paddingLeft, paddingTop, paddingRight, value)

var View.leftPadding: Int
    get() = paddingLeft
    set(value) = setPadding(value, paddingTop, paddingRight, paddingBottom)

var View.rightPadding: Int
    get() = paddingRight
    set(value) = setPadding(paddingLeft, paddingTop, value, paddingBottom)

/** Setting applies the same padding to all four sides. There is no single value to read back. */
var View.padding: Int
    get() = throw UnsupportedOperationException("padding is write-only; read paddingLeft, paddingTop, ...")
    set(value) = setPadding(value, value, value, value)

/** Setting calls setBackgroundResource. A view does not keep the id, so it cannot be read back. */
var View.backgroundResource: Int
    get() = throw UnsupportedOperationException("backgroundResource is write-only")
    set(@DrawableRes value) = setBackgroundResource(value)

/** Setting resolves the colour resource with the view's context and applies it as text colour. */
var TextView.textColorResource: Int
    get() = throw UnsupportedOperationException("textColorResource is write-only")
    set(@ColorRes value) = setTextColor(ContextCompat.getColor(context, value))
