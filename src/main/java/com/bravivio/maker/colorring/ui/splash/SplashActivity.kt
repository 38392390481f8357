/*
 * Shows the splash progress bar, starts the presenter's loading and config fetch, and stores the
 * first-install time. When checkIntroAdmob is called, it decides from stored preferences whether
 * to load an interstitial before opening MainActivity. The presenter is subscribed in onResume and
 * unsubscribed in onPause. Back stays disabled until a 6-second timer sets a flag. Delayed actions
 * are kept in mDisposables, which is cleared on pause and on destroy. The ad gate reads
 * adm_i_unuse_ver, adm_i_use, adm_i_interval and adm_i_time, and adm_i_time is written when an ad
 * opens.
 */
package com.bravivio.maker.colorring.ui.splash

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.ProgressBar
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.bravivio.maker.colorring.R
import com.bravivio.maker.colorring.extension.get
import com.bravivio.maker.colorring.extension.getPrefs
import com.bravivio.maker.colorring.extension.put
import com.bravivio.maker.colorring.helper.Logger
import com.bravivio.maker.colorring.ui.BaseActivity
import com.bravivio.maker.colorring.ui.main.MainActivity
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import org.jetbrains.anko.alert
import org.jetbrains.anko.appcompat.v7.Appcompat
import java.util.concurrent.TimeUnit

class SplashActivity : BaseActivity<SplashContract.View, SplashPresenter>(),
    SplashContract.View {

    /**
     * The presenter is built with this activity as its view.
     */
    override var mPresenter: SplashPresenter = SplashPresenter(this)

    /**
     * Set only by the 6-second timer in onCreate; onBackPressed reads it.
     */
    private var mIsAllowBackButton: Boolean = false
    private val mDisposables = CompositeDisposable()
    private var mBackButtonDisposable: Disposable? = null
    /**
     * Assigned only in initAdmob, so the ad listener callbacks can touch it only after that.
     */
    private lateinit var mIntroAdmob: InterstitialAd

    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.d(TAG, "onCreate()")
        super.onCreate(savedInstanceState)

        // Portrait is forced only below API 26; on O and later the orientation request is left
        // unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // [ --- ] 방향 전환 막음. 세로모드로 전환
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        setContentView(R.layout.activity_splash)
        mPresenter.startLoading()



        // 앱의 첫 설치 시간 저장
        if (getPrefs().get("install_time", 0L) == 0L) {
            // Stored in seconds. It is written only while the stored value is still 0, so later
            // launches keep the first value.
            val currentTime = System.currentTimeMillis() / 1000L
            getPrefs().put("install_time", currentTime)
        }

        mPresenter.fetchFirebaseConfig()

        // 백버튼 명령 활성화 처리
        // Back is ignored for the first 6 seconds. The timer runs on through a pause and ends at
        // destroy.
        mBackButtonDisposable = Completable.complete()
            .delay(6000L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnComplete { mIsAllowBackButton = true }
            .subscribe()
    }

    override fun onResume() {
        super.onResume()
        // The presenter's subscription lasts only while the activity is in the foreground, and
        // onPause undoes it.
        mPresenter.subscribe()
    }

    override fun onPause() {
        super.onPause()
        mPresenter.unSubscribe()
        // Disposes pending timers here, such as the 300 ms exit delay.
        mDisposables.clear()
    }

    override fun onDestroy() {
        super.onDestroy()
        Logger.d(TAG, "onDestroy()")

        mDisposables.clear()
        mBackButtonDisposable?.dispose()
    }


    override fun onBackPressed() {
        if (mIsAllowBackButton == false) {
            // do nothing
        } else {
            // 앱 종료
            appClose()
        }
    }

    /**
     * Finishes only this activity, whereas the update dialog uses finishAffinity.
     */
    override fun appClose() {
        finish()
    }

    /**
     * pkg is parsed as a URI and opened with ACTION_VIEW. The dialog cannot be cancelled, so the
     * user must choose, and both buttons end in finishAffinity.
     */
    override fun showDialogForceUpdate(msg: String, pkg: String) {
        val alert = alert(Appcompat) {
            setMessage(msg)

            positiveButton(R.string.btn_yes) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(pkg))
                startActivity(intent)
                finishAffinity()
            }

            negativeButton(R.string.btn_no) {
                it.dismiss()
                // [ delay ] 종료시 약간 지연 처리
                val disposable = Completable.complete()
                    .delay(300, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnComplete {
                        finishAffinity()
                    }
                    .subscribe()
                mDisposables.add(disposable)
            }
        }
        alert.setCancelable(false)
        alert.show()
    }

    /**
     * overridePendingTransition(0, 0) turns off the transition animation; with isFinish true, the
     * splash closes behind MainActivity.
     */
    fun startMainActivity(isFinish: Boolean) {
        val intent = Intent(this, MainActivity::class.java)

        startActivity(intent)
        overridePendingTransition(0, 0)
        if (isFinish) {
            appClose()
        }
    }


    /**
     * Decides whether to show the intro ad. For example, with adm_i_use "Y", adm_i_interval 3600
     * and adm_i_time 1000, the ad loads only once the current time passes 4600. An interval of 0
     * allows it on every launch, and any value other than "Y" goes straight to MainActivity.
     */
    override fun checkIntroAdmob() {
        var versionCode: Int
        try {
            // If the lookup fails, versionCode becomes 0, and a stored positive adm_i_unuse_ver
            // then skips the ad check.
            versionCode = packageManager.getPackageInfo(packageName, 0).versionCode
        } catch (e: Exception) {
            Logger.e(TAG, "Exception", e)
            versionCode = 0
        }

        // 사용 버전 체크
        val unuseVersion = getPrefs().get("adm_i_unuse_ver", 0)

        var isComplete: Boolean = false

        // The ad is considered only when no stop version is stored or the stored one is older. A
        // stored 12 with running 13 checks further; with running 12 it goes straight to
        // MainActivity.
        if (unuseVersion == 0 || unuseVersion < versionCode) {

            // 사용 여부 체크
            val isUseAdmob = getPrefs().get("adm_i_use", "N")

            // 시간 체크
            val currentTime = System.currentTimeMillis() / 1000L
            val adCounterTime = getPrefs().get("adm_i_interval", 0L)
            val prevTime = getPrefs().get("adm_i_time", 0L)

            if ((isUseAdmob == "Y") && (adCounterTime == 0L)) {
                isComplete = true
            } else if ((isUseAdmob == "Y") && (adCounterTime > 0L)) {
                // Strictly greater, so the exact boundary second does not yet allow the ad.
                if (currentTime > (prevTime + adCounterTime)) {
                    isComplete = true
                }
            }
            Logger.d(TAG, "checkIntroAdmob : " + isComplete)
        }
        if (isComplete) {
            initAdmob()
        } else {
            startMainActivity(true)
        }
    }

    private fun initAdmob() {
        Logger.d(TAG, "initAdmob()")

        // The app id and ad unit id both come from string resources.
        MobileAds.initialize(application, getString(R.string.admob_app_id))

        mIntroAdmob = InterstitialAd(application)
        mIntroAdmob.setAdUnitId(getString(R.string.admob_unit_id_intro))
        val adRequest = AdRequest.Builder().build()
        mIntroAdmob.loadAd(adRequest)
        mIntroAdmob.setAdListener(object : AdListener() {

            override fun onAdLoaded() {
                Logger.d(TAG, "initAdmob AdListener onAdLoaded")
                startMainActivity(true)
                mIntroAdmob.show()
            }

            // Failure opens MainActivity as well, so the splash screen never waits on a missing
            // ad.
            override fun onAdFailedToLoad(errorCode: Int) {
                Logger.d(TAG, "initAdmob AdListener onAdFailedToLoad : " + errorCode)
                mIntroAdmob.setAdListener(null)
                startMainActivity(true)
            }

            // Saves the display time in seconds; checkIntroAdmob compares it with adm_i_interval
            // on the next launch.
            override fun onAdOpened() {
                // Code to be executed when an ad opens an overlay that covers the screen.
                val currentTime = System.currentTimeMillis() / 1000L
                Logger.d(TAG, "initAdmob AdListener onAdOpened : " + currentTime)
                getPrefs().put("adm_i_time", currentTime)
            }

            override fun onAdLeftApplication() {
                Logger.d(TAG, "initAdmob AdListener onAdLeftApplication")
            }


            // The listener is cleared after close, so no further callbacks reach this activity.
            override fun onAdClosed() {
                Logger.d(TAG, "initAdmob AdListener onAdClosed")
                mIntroAdmob.setAdListener(null)
            }

        })
    }

    /**
     * Looks up the progress bar on every call.
     */
    override fun setLoadingProgress(progress: Int) {
        (findViewById<ProgressBar>(R.id.splash_progressbar)).progress = progress
    }

    companion object {
        private const val TAG = "SplashActivity"
    }
}
