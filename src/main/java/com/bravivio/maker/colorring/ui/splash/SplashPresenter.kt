/*
 * Drives the splash screen: a timer fills the progress bar while Firebase Remote Config is
 * fetched, and the fetch's completion sets the bar to 100 and decides where the view goes next. On
 * success the fetched values are activated and copied into prefs and the advert and button tables,
 * then either the force-update dialog shows or the view checks the intro ad. The timer and the
 * completion listener share mProgress.
 */
package com.bravivio.maker.colorring.ui.splash

import android.content.Context

import com.bravivio.maker.colorring.data.Constant
import com.bravivio.maker.colorring.data.db.DbManager
import com.bravivio.maker.colorring.data.model.AdvertModel
import com.bravivio.maker.colorring.data.model.BtnModel
import com.bravivio.maker.colorring.extension.getPrefs
import com.bravivio.maker.colorring.extension.put
import com.bravivio.maker.colorring.helper.Logger
import com.bravivio.maker.colorring.ui.BasePresenterImpl
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

import org.json.JSONObject

import java.util.concurrent.TimeUnit

/**
 * Loads the remote settings: the ad settings and share message go to the prefs, the adverts and
 * buttons to their tables, then the view shows the force-update dialog or goes on to the intro
 * ad check. A failed fetch goes on with the values stored before.
 */
class SplashPresenter(private val ctx: Context) : BasePresenterImpl<SplashContract.View>(), SplashContract.Presenter {

    companion object {
        private const val TAG = "SplashPresenter"
    }

    private var mProgress = 0

    override fun startLoading() {
        // Moves the bar up to 90 while the settings load; a finished load sets 100.
        val disposable = Observable.interval(30L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .takeWhile { mProgress < 90 }
            .subscribe {
                mProgress += 2
                mView?.setLoadingProgress(mProgress)
            }
        mDisposables.add(disposable)
    }

    override fun fetchFirebaseConfig() {
        val config = FirebaseRemoteConfig.getInstance()
        // Reads the expiration from the config's own current values; zero or less falls back to
        // the constant.
        val cacheExpiration = config.getLong(Constant.FBRC_KEY_CACHE_EXPIRATION)
            .let { if (it > 0L) it else Constant.FBRC_DEFAULT_CACHE_EXPIRATION }

        config.fetch(cacheExpiration).addOnCompleteListener { task ->
            Logger.d(TAG, "fetchFirebaseConfig isSuccessful : ${task.isSuccessful}")
            // Set on success and failure alike, which also stops the progress timer.
            mProgress = 100
            mView?.setLoadingProgress(mProgress)

            if (task.isSuccessful) {
                // Activated before saveConfig, so the getters read the fetched values.
                config.activateFetched()
                saveConfig(config)

                if (isForceUpdate(config)) {
                    mView?.showDialogForceUpdate(
                        config.getString(Constant.FBRC_KEY_FOURCE_UPDATE_MESSAGE),
                        config.getString(Constant.FBRC_KEY_FOURCE_UPDATE_PACKAGE)
                    )
                    // Returns before checkIntroAdmob, so a forced update leaves the splash on the
                    // dialog.
                    return@addOnCompleteListener
                }
            } else {
                Logger.e(TAG, "fetchFirebaseConfig failed", task.exception)
            }
            mView?.checkIntroAdmob()
        }
    }

    private fun saveConfig(config: FirebaseRemoteConfig) {
        val prefs = ctx.getPrefs()
        prefs.put(Constant.FBRC_KEY_ADM_I_USE, config.getString(Constant.FBRC_KEY_ADM_I_USE))
        prefs.put(Constant.FBRC_KEY_ADM_I_INTERVAL, config.getLong(Constant.FBRC_KEY_ADM_I_INTERVAL))
        // Stored as an Int, unlike the Long intervals around it.
        prefs.put(Constant.FBRC_KEY_ADM_I_UNUSE_VER, config.getLong(Constant.FBRC_KEY_ADM_I_UNUSE_VER).toInt())
        prefs.put(Constant.FBRC_KEY_AD_C_INTERVAL, config.getLong(Constant.FBRC_KEY_AD_C_INTERVAL))
        prefs.put(Constant.FBRC_KEY_AD_I_INTERVAL, config.getLong(Constant.FBRC_KEY_AD_I_INTERVAL))
        prefs.put(Constant.FBRC_KEY_SHARE_MSG, config.getString(Constant.FBRC_KEY_SHARE_MSG))

        // A count past the entries that are there skips the missing ones.
        val adverts = (1..config.getLong(Constant.FBRC_KEY_AD_COUNT)).mapNotNull {
            // Keys are the prefix followed by the number. With a count of 3 and an empty second
            // key, the list holds two adverts; a count of 0 or less gives an empty list. Missing
            // JSON fields become "" or 0 through optString and optLong.
            val json = jsonOf(config, Constant.FBRC_KEY_AD_DEFAULT + it) ?: return@mapNotNull null
            AdvertModel(
                ad_use = json.optString("ad_use"),
                ad_idx = json.optLong("ad_idx"),
                ad_pos = json.optString("ad_pos"),
                ad_img = json.optString("ad_img"),
                ad_url = json.optString("ad_url")
            )
        }
        val btns = (1..config.getLong(Constant.FBRC_KEY_BTN_COUNT)).mapNotNull {
            val json = jsonOf(config, Constant.FBRC_KEY_BTN_DEFAULT + it) ?: return@mapNotNull null
            BtnModel(
                btn_use = json.optString("btn_use"),
                btn_idx = json.optLong("btn_idx"),
                btn_pos = json.optString("btn_pos"),
                btn_icon = json.optString("btn_icon"),
                btn_url = json.optString("btn_url"),
                btn_txt = json.optString("btn_txt")
            )
        }

        val db = DbManager()
        // Each table is written only when chkCangeAdvert or chkCangeBtn reports true for the new
        // list.
        if (db.chkCangeAdvert(adverts)) {
            Logger.d(TAG, "adverts saved : ${db.insertAdvertAll(adverts)}")
        }
        if (db.chkCangeBtn(btns)) {
            Logger.d(TAG, "btns saved : ${db.insertBtnAll(btns)}")
        }
    }

    private fun jsonOf(config: FirebaseRemoteConfig, key: String): JSONObject? =
        config.getString(key).takeIf { it.isNotEmpty() }?.let { JSONObject(it) }

    /**
     * True when fupdate is "Y" and the installed versionCode lies within fupdate_s..fupdate_e.
     */
    private fun isForceUpdate(config: FirebaseRemoteConfig): Boolean {
        if (config.getString(Constant.FBRC_KEY_FOURCE_UPDATE_USE) != "Y") return false
        val versionCode = ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionCode.toLong()
        // Both ends are inclusive: with 10..12, versions 10 to 12 are forced and 13 is not; a
        // start above the end forces none.
        return versionCode in config.getLong(Constant.FBRC_KEY_FOURCE_UPDATE_VERSION_START)..config.getLong(Constant.FBRC_KEY_FOURCE_UPDATE_VERSION_END)
    }
}
