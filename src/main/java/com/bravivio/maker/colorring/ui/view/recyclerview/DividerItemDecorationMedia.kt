/*
 * getItemOffsets reserves a gap below each row, and onDraw paints into that gap, so the line never
 * covers item content. Each line sits on a child's bottom edge and spans the RecyclerView width
 * minus its left and right padding. The open base class takes the colour as an int, and each
 * subclass fixes that colour at construction.
 */
package com.bravivio.maker.colorring.ui.view.recyclerview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Draws a one-pixel line under every row but the last; DividerItemDecorationMedia and
 * DividerItemDecorationContact differ only in colour.
 */
open class DividerItemDecoration(context: Context, color: Int) : RecyclerView.ItemDecoration() {

    private val mPaint = Paint().apply { this.color = color }
    /**
     * Thickness is the display density truncated to an int, with a floor of 1. That gives 1 px at
     * mdpi, 2 px at xhdpi and 3 px at xxhdpi, while ldpi's 0.75 truncates to 0 and is raised to 1.
     */
    private val mHeight = Math.max(1, context.resources.displayMetrics.density.toInt())

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(0, 0, 0, mHeight)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // Only attached children are visited. With zero or one child the range is empty and
        // nothing is drawn.
        for (i in 0 until parent.childCount - 1) {
            val child = parent.getChildAt(i)
            val top = child.bottom.toFloat()
            c.drawRect(parent.paddingLeft.toFloat(), top, (parent.width - parent.paddingRight).toFloat(), top + mHeight, mPaint)
        }
    }
}

class DividerItemDecorationMedia(context: Context) : DividerItemDecoration(context, Color.parseColor("#DDDDDD"))
