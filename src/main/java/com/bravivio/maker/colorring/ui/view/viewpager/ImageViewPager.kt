package com.bravivio.maker.colorring.ui.view.viewpager

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet

/**
 * The advert pager on each media page; AdvertAdapter supplies its image pages.
 */
class ImageViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs)
