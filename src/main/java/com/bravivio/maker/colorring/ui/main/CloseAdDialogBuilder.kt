/*
 * Builds the exit-confirmation dialog for MainActivity as a function applied to an Anko
 * AlertBuilder, filling in a custom view, two buttons and a key handler. The custom view reads a
 * display interval and a last-shown time from preferences to choose between an advert image and a
 * plain title and message. When the image is chosen, the current time is saved as the new
 * last-shown time. The buttons and the back key all dismiss activity.mCloseAdDialog, so that
 * property must hold the built dialog before they can close it.
 */
package com.bravivio.maker.colorring.ui.main

import android.support.v7.app.AlertDialog
import android.view.Gravity
import android.view.KeyEvent

import com.bravivio.maker.colorring.R
import com.bravivio.maker.colorring.data.model.AdvertModel
import com.bravivio.maker.colorring.extension.get
import com.bravivio.maker.colorring.extension.getPrefs
import com.bravivio.maker.colorring.extension.goUrlAction
import com.bravivio.maker.colorring.extension.isNetworkAvailable
import com.bravivio.maker.colorring.extension.popLoadImage
import com.bravivio.maker.colorring.extension.put
import com.bravivio.maker.colorring.helper.Logger

import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.customView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

/**
 * currentTime comes from the caller, so the same value is used both for the interval check and for
 * the timestamp saved below.
 */
internal class CloseAdDialogBuilder(private val activity: MainActivity, private val currentTime: Long, private val advert: AdvertModel) : (AlertBuilder<out AlertDialog>) -> Unit {

    override fun invoke(builder: AlertBuilder<out AlertDialog>) {
        builder.isCancelable = true
        builder.customView {
            verticalLayout {
                builder.ctx.setTheme(R.style.AlertDialogTheme)
                // Both preferences default to 0L, so with nothing stored the interval is 0 and the
                // advert is eligible to show.
                val interval = activity.getPrefs()["ad_c_interval", 0L]
                val lastTime = activity.getPrefs()["ad_c_time", 0L]
                // The ad is shown when no interval is set or the interval since the last display has passed
                val showAd = (interval == 0L || (interval > 0L && currentTime > (lastTime + interval)))
                // The logged number is how far currentTime is past the next allowed time, and a
                // negative value means the interval has not passed: interval 60000, last 1000 and
                // current 30000 log 30000 - 61000 = -31000, with showAd false.
                Logger.d("MainActivity", "showCloseAd : $showAd : ${currentTime - (lastTime + interval)}")
                // Even when showAd is true, the text layout is used instead if there is no network
                // or the advert has no image.
                if (showAd && activity.isNetworkAvailable() && advert.ad_img.isNotEmpty()) {
                    imageView {
                        setOnClickListener {
                            // ad_url format: url|type|title
                            val value = advert.ad_url.split("|")
                            // Missing fields become "", so an ad_url without '|' opens the whole
                            // string with an empty title, not as inner.
                            val url = value.getOrElse(0, { "" })
                            val type = value.getOrElse(1, { "" })
                            val title = value.getOrElse(2, { "" })

                            // Only the exact type "inner" passes true.
                            activity.goUrlAction(url, title, type == "inner")
                        }

                    }.lparams {
                        gravity = Gravity.CENTER
                        width = matchParent
                        height = wrapContent
                    }.apply {
                        popLoadImage(advert.ad_img)
                    }
                    // The time is saved when the advert view is built, not when it is clicked, so
                    // the next interval counts from display.
                    activity.getPrefs().put("ad_c_time", currentTime)
                } else {
                    // This padded block with a background colour stands in for the dialog title
                    // above the message text.
                    verticalLayout {
                        topPadding = dip(16)
                        leftPadding = dip(16)
                        rightPadding = dip(16)
                        bottomPadding = dip(16)
                        backgroundResource = R.color.colorBgAlertDialogTitle

                        textView {
                            textSize = 20f
                            textColorResource = R.color.colorTextAlertDialogTitle

                            setText(R.string.msg_close_title)
                        }.lparams(width = wrapContent, height = wrapContent)
                    }

                    textView {
                        textSize = 20f
                        textColorResource = R.color.colorTextAlertDialogContent

                        setText(R.string.msg_close)
                    }.lparams(width = wrapContent, height = wrapContent) {
                        topMargin = dip(16)
                        bottomMargin = dip(16)
                        leftMargin = dip(16)
                        rightMargin = dip(16)
                    }
                }
            }
        }
        // Only this button closes the app, after first dismissing the dialog.
        builder.positiveButton(R.string.btn_close) {
            activity.mCloseAdDialog?.dismiss()
            activity.appClose()
        }
        builder.negativeButton(R.string.btn_cancel) {
            activity.mCloseAdDialog?.dismiss()
        }
        // The handler returns true for every key, so all key events are consumed; only the back
        // key dismisses the dialog.
        builder.onKeyPressed { dialog, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                activity.mCloseAdDialog?.dismiss()
            }
            return@onKeyPressed true
        }
    }
}
