// Stand-in for TedPermission's RxJava 2 entry point: only the members this app calls.
package com.tedpark.tedpermission.rx2

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.annotation.StringRes
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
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

        /** Text shown as a Toast when the user denies a permission; 0 shows nothing. */
        fun setDeniedMessage(@StringRes stringRes: Int): Builder {
            deniedMessage = stringRes
            return this
        }

        fun setPermissions(vararg permissions: String): Builder {
            this.permissions = permissions
            return this
        }

        /**
         * On subscription (on the main thread): all permissions held gives a granted result at
         * once; otherwise the system is asked for the missing ones and the result follows the
         * user's answer. A context that can't ask (not a FragmentActivity) gets not-granted.
         */
        fun request(): Single<TedPermissionResult> = Single.create { emitter ->
            val missing = permissions.filter {
                ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
            }
            val finish = { denied: List<String> ->
                if (denied.isNotEmpty() && deniedMessage != 0) {
                    Toast.makeText(context, deniedMessage, Toast.LENGTH_LONG).show()
                }
                emitter.onSuccess(TedPermissionResult(denied))
            }
            if (missing.isEmpty() || context !is FragmentActivity) {
                finish(missing)
            } else {
                val fragment = PermissionFragment()
                fragment.arguments = Bundle().apply { putStringArray(PermissionFragment.KEY, missing.toTypedArray()) }
                fragment.onResult = finish
                context.supportFragmentManager.beginTransaction().add(fragment, PermissionFragment.KEY).commitNowAllowingStateLoss()
            }
        }
    }

    /** Headless fragment that asks the system and hands the denied permissions back. */
    class PermissionFragment : Fragment() {
        companion object {
            const val KEY = "ted_permissions"
        }

        var onResult: ((List<String>) -> Unit)? = null

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            requestPermissions(arguments!!.getStringArray(KEY)!!, REQUEST_CODE)
        }

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
            val denied = permissions.filterIndexed { i, _ -> grantResults.getOrNull(i) != PackageManager.PERMISSION_GRANTED }
            fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
            onResult?.invoke(denied)
        }
    }
}
