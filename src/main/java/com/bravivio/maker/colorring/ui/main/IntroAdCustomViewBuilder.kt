/*
 * Builds the intro advert's dialog content: a frame holding the advert image and, stacked over its
 * top-end corner, a small close button. The image's click handler splits the advert's ad_url into
 * a target, a type and a title, then calls goUrlAction on the host activity. Both clicks dismiss
 * the dialog through the activity's mIntroAdDialog, so that field must point at the shown dialog
 * for either click to close it. The owning IntroAdDialogBuilder supplies the activity and advert.
 */
package com.bravivio.maker.colorring.ui.main

import android.graphics.PorterDuff
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.view.Gravity
import android.view.ViewManager

import com.bravivio.maker.colorring.R
import com.bravivio.maker.colorring.extension.goUrlAction
import com.bravivio.maker.colorring.extension.popLoadImage

import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.wrapContent

class IntroAdCustomViewBuilder(val introDialogBuilder: IntroAdDialogBuilder, val builder : AlertBuilder<*>) : (ViewManager) -> Unit {
    override fun invoke(ui: ViewManager): Unit = with(ui) {
        frameLayout {
            // Sets the theme on the alert builder's context while the layout is being built,
            // before the child views below are created.
            builder.ctx.setTheme(R.style.AlertDialogTheme)
            
            // ad image
            imageView {
                // Reads ad_url on every click as "target|type|title", so "page|inner|Notice" gives
                // target "page", title "Notice" and isInner true. A bare "page" gives an empty
                // type and title, so isInner is false.
                setOnClickListener {
                    
                    // goUrlAction
                    val value = introDialogBuilder.advert.ad_url.split("|")
                    val url = value.getOrNull(0) ?: ""
                    val type = value.getOrNull(1) ?: ""
                    val title = value.getOrNull(2) ?: ""
                    val isInner = (type == "inner")
                    
                    // The dialog is dismissed only after the URL action has been started, and the
                    // same order is used for every ad_url value.
                    introDialogBuilder.activity.goUrlAction(url, title, isInner)
                    
                    // dissmiss
                    introDialogBuilder.activity.mIntroAdDialog?.dismiss()
                    
                }
            }.lparams {
                // Stretches the image to the frame's width and lets its height follow the loaded
                // picture, centred in the frame; popLoadImage is then called with the advert's
                // ad_img.
                width = matchParent
                height = wrapContent
                gravity = Gravity.CENTER
            }.popLoadImage(introDialogBuilder.advert.ad_img)
            
            // close image
            linearLayout {
                // The close button is added after the image, so the frame draws it on top of the
                // advert.
                padding = dip(2)
                gravity = Gravity.CENTER
                backgroundResource = R.drawable.shape_alert_close
                // Dismisses without opening any URL; if the activity holds no dialog reference,
                // nothing happens.
                setOnClickListener {
                    
                    // dissmiss
                    introDialogBuilder.activity.mIntroAdDialog?.dismiss()
                    
                }
                imageView {
                    // If the drawable cannot be loaded it stays null, the tint is skipped and the
                    // image view is left empty.
                    val drawGrey = ResourcesCompat.getDrawable(resources,R.drawable.ic_close_black_24dp, null)
                    drawGrey?.let{
                        drawGrey.setColorFilter (ContextCompat.getColor(introDialogBuilder.activity.application, R.color.colorBorderAdPopCloseBtn), PorterDuff.Mode.SRC_IN)
                    }
                    setImageDrawable(drawGrey)
                }.lparams {
                    width = dip(32)
                    height = dip(32)
                }
            }.lparams {
                // Pins the 32dp button to the top-end corner of the frame, over the image.
                gravity = Gravity.TOP or Gravity.END
                width = dip(32)
                height = dip(32)
            }
            
        }
    }
}
