// Stand-in for TedPermission's RxJava 2 entry point: only the members this app calls.
package com.tedpark.tedpermission.rx2

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.support.annotation.StringRes
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.widget.Toast
import io.reactivex.Single

object TedRx2Permission {
    /** Request code used for the system prompt; chosen apart from the app's own codes. */
    const val REQUEST_CODE: Int = 0x7ED0

    @JvmStatic
    fun with(context: Context): Builder = Builder(context)

    class Builder internal constructor(private val context: Context) {
        @StringRes
        private var deniedMessage: Int = 0
        private var permissions: Array<out String> = emptyArray()

        /** Text shown as a Toast when a permission is missing; 0 shows nothing. */
        fun setDeniedMessage(@StringRes stringRes: Int): Builder {
            deniedMessage = stringRes
            return this
        }

        fun setPermissions(vararg permissions: String): Builder {
            this.permissions = permissions
            return this
        }

        /**
         * On subscription, checks every permission. All held: emits a granted result. Otherwise
         * asks the system for the missing ones (when the context is an Activity), shows the
         * denied message, and emits a not-granted result at once, without waiting for the user's
         * answer; a later request sees whatever the user chose. Subscribe on the main thread.
         */
        fun request(): Single<TedPermissionResult> = Single.fromCallable {
            val missing = permissions.filter {
                ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
            }
            if (missing.isNotEmpty()) {
                if (context is Activity) {
                    ActivityCompat.requestPermissions(context, missing.toTypedArray(), REQUEST_CODE)
                }
                if (deniedMessage != 0) {
                    Toast.makeText(context, deniedMessage, Toast.LENGTH_LONG).show()
                }
            }
            TedPermissionResult(missing)
        }
    }
}
