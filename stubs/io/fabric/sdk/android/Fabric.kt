// Stand-in for Fabric's entry point (Fabric.with and the Kit base class): only the members this
// app calls. The crash-reporting service behind it is NOT rebuilt here: [Fabric.with] does nothing
// but let the app start; nothing is collected or sent.
package io.fabric.sdk.android

import android.content.Context

/** Base of the kits handed to [Fabric.with]. */
abstract class Kit

object Fabric {
    /** Does nothing; no service is started. */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun with(context: Context, vararg kits: Kit): Fabric = this
}
