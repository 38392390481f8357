// Stand-in for the Crashlytics kit class: only the members this app calls. The crash-reporting
// service is NOT rebuilt here; this kit records and sends nothing.
package com.crashlytics.android

import io.fabric.sdk.android.Kit

class Crashlytics : Kit()
