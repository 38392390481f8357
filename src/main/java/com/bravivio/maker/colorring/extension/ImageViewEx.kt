/*
 * Glide loaders that put a URL or a Bitmap into an ImageView, using the application context
 * instead of the view's context. URL loads are cached on disk with DiskCacheStrategy.ALL.
 */
package com.bravivio.maker.colorring.extension

import android.graphics.Bitmap
import android.widget.ImageView

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bravivio.maker.colorring.BaseApplication
import com.bravivio.maker.colorring.glide.GlideApp

private const val TAG = "ImageViewEx"

fun ImageView.popLoadImage(imageUrl: String = "") {
	GlideApp.with(BaseApplication.getBaseApplicationContext())
			.load(imageUrl)
			.diskCacheStrategy(DiskCacheStrategy.ALL)
			.into(this)
}

fun ImageView.popLoadBitmap(bitmap: Bitmap) {
	GlideApp.with(BaseApplication.getBaseApplicationContext())
			.load(bitmap)
			.into(this)
}
