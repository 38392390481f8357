/*
 * Keeps a process-wide reference to the running application. onCreate stores it, then starts
 * Crashlytics through Fabric and enables AppCompat vector drawables from resources. onTerminate
 * clears the reference again, and attachBaseContext installs MultiDex before onCreate runs.
 */
package com.bravivio.maker.colorring

import android.content.Context
import android.support.multidex.MultiDex
import android.support.multidex.MultiDexApplication
import android.support.v7.app.AppCompatDelegate

import com.crashlytics.android.Crashlytics
import com.bravivio.maker.colorring.helper.Logger

import io.fabric.sdk.android.Fabric

class BaseApplication : MultiDexApplication() {

    companion object {
        private const val TAG = "BaseApplication"
        private var instance: BaseApplication? = null

        /**
         * Throws IllegalStateException when no instance is stored, that is before onCreate has run
         * or after onTerminate.
         */
        fun getBaseApplicationContext(): BaseApplication {
            if (instance == null) {
                throw IllegalStateException("this application does not inherit BaseApplication")
            }
            return instance!!
        }
    }

    override fun onCreate() {
        super.onCreate()
        Logger.d(TAG, "onCreate()")
        instance = this
        Fabric.with(this, Crashlytics())
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
    }

    override fun onTerminate() {
        super.onTerminate()
        instance = null
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        MultiDex.install(this)
    }
}
