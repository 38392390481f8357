/*
 * A divider decoration for the contact list, drawn in the colour resource
 * colorBorderChooseContactDivider, which ContextCompat resolves for the given context.
 */
package com.bravivio.maker.colorring.ui.view.recyclerview

import android.content.Context
import android.support.v4.content.ContextCompat

import com.bravivio.maker.colorring.R

class DividerItemDecorationContact(context: Context) :
    DividerItemDecoration(context, ContextCompat.getColor(context, R.color.colorBorderChooseContactDivider))
