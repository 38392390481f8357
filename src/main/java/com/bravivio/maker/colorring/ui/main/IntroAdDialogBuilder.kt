/*
 * Configures the Anko alert for the intro advert: it turns off cancelling, installs the view from
 * IntroAdCustomViewBuilder and registers IntroAdKeyListener. It passes itself to both, so they
 * share its activity and advert.
 */
package com.bravivio.maker.colorring.ui.main

import android.support.v7.app.AlertDialog

import com.bravivio.maker.colorring.data.model.AdvertModel

import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.customView

class IntroAdDialogBuilder(val activity: MainActivity, val advert: AdvertModel) : (AlertBuilder<out AlertDialog>) -> Unit {
    override fun invoke(builder : AlertBuilder<out AlertDialog>) = with(builder) {
        
        // cancelable
        setCancelable(false)
        
        // custom view
        customView {
            IntroAdCustomViewBuilder(this@IntroAdDialogBuilder, builder)(this)
        }
        
        // onKey
        onKeyPressed(IntroAdKeyListener(this@IntroAdDialogBuilder, builder))
        
    }
    
}
