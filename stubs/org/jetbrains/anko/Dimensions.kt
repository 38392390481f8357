// Stand-in for Anko's dimension helpers (dip, matchParent, wrapContent): only the members this app
// calls.
package org.jetbrains.anko

import android.content.Context
import android.view.View
import android.view.ViewGroup

const val matchParent: Int = ViewGroup.LayoutParams.MATCH_PARENT
const val wrapContent: Int = ViewGroup.LayoutParams.WRAP_CONTENT

/** Converts density-independent pixels to whole pixels for this context's display. */
fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()

/** Same as [Context.dip] with the view's context. */
fun View.dip(value: Int): Int = context.dip(value)
