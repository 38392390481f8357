// Stand-in for Fabric's entry point (Fabric.with and the Kit base class): only the members this
// app calls. The crash-reporting service behind it is NOT rebuilt here: nothing is collected or
// sent; the kits passed in are only kept, so the app starts and runs as usual.
package io.fabric.sdk.android

import android.content.Context

/** Base of the kits handed to [Fabric.with]. */
abstract class Kit

object Fabric {
    private val registered = mutableListOf<Kit>()

    /** The kits passed to [with] so far, in order. */
    val kits: List<Kit>
        get() = synchronized(registered) { registered.toList() }

    /** Keeps [kits] and returns; no service is started. */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun with(context: Context, vararg kits: Kit): Fabric {
        synchronized(registered) { registered.addAll(kits) }
        return this
    }
}
