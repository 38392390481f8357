// Stand-in for TedPermission's permission result: only the members this app calls.
package com.tedpark.tedpermission.rx2

/** The outcome of one request: the permissions that were denied. */
class TedPermissionResult(val deniedPermissions: List<String>) {
    /** True when no permission was missing. */
    val isGranted: Boolean
        get() = deniedPermissions.isEmpty()
}
