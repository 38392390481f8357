// Stand-in for TedPermission's permission result: only the members this app calls.
package com.tedpark.tedpermission.rx2

/** The outcome of one request: the permissions that were not held when it was checked. */
class TedPermissionResult(val deniedPermissions: List<String>) {
    /** True when no permission was missing. */
    val isGranted: Boolean
        get() = deniedPermissions.isEmpty()
}
