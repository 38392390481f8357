/*
 * Glide target that requests a bitmap of the given width and height and, once it has loaded, only
 * logs the advert. The bitmap is neither stored nor displayed here.
 */
package com.bravivio.maker.colorring.ui.main

import android.graphics.Bitmap

import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.bravivio.maker.colorring.data.model.AdvertModel
import com.bravivio.maker.colorring.helper.Logger

class PrevCloseAdTarget constructor(private val advert: AdvertModel, width: Int, height: Int) :
        SimpleTarget<Bitmap>(width, height) {

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        Logger.d(TAG, "showCloseAd onResourceReady : $advert")
    }

    companion object {
        private val TAG = "MainActivity"
    }
}
