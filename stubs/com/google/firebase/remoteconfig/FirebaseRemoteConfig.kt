// Stand-in for Firebase Remote Config, a server that can't be had here: only the members this app
// calls. fetch() reads the key/values of the JSON object in the file that the system property
// "colorring.remoteconfig" or the environment variable COLORRING_REMOTE_CONFIG names; without that
// setting, or when the file can't be read, the fetch fails and brings no values. activateFetched()
// makes the last fetched values the ones the getters serve; a missing key gives "" or 0, as the
// real service's defaults do.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import org.json.JSONObject
import java.io.File

class FirebaseRemoteConfig private constructor() {

    companion object {
        const val SETTING_PROPERTY = "colorring.remoteconfig"
        const val SETTING_ENV = "COLORRING_REMOTE_CONFIG"

        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }

    private var fetched: JSONObject? = null
    private var active = JSONObject()

    /**
     * The file is read anew on every call, so cacheExpirationSeconds has nothing to keep.
     */
    @Synchronized
    fun fetch(cacheExpirationSeconds: Long): Task<Void> {
        val path = System.getProperty(SETTING_PROPERTY) ?: System.getenv(SETTING_ENV)
        return try {
            if (path.isNullOrEmpty()) throw IllegalStateException("no remote config source set")
            fetched = JSONObject(File(path).readText())
            Task(true)
        } catch (e: Exception) {
            Task(false, e)
        }
    }

    @Synchronized
    fun activateFetched(): Boolean {
        val values = fetched ?: return false
        active = values
        fetched = null
        return true
    }

    @Synchronized
    fun getString(key: String): String = active.opt(key)?.toString() ?: ""

    @Synchronized
    fun getLong(key: String): Long = getString(key).trim().toLongOrNull() ?: 0L
}
