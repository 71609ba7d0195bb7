/*
 * Passes one discovered router between callers, and each value can be taken once.
 */
package com.obtelin.ticket.data.routeros

/**
 * One-shot holder for a [DiscoveredRouter] awaiting setup.
 */
object PendingRouterSetup {
    @Volatile private var pending: DiscoveredRouter? = null

    fun set(d: DiscoveredRouter) { pending = d }

    /** Consumes the pending value; returns null if none. */
    fun take(): DiscoveredRouter? {
        // Reading then clearing hands the value to a single caller.
        val v = pending
        pending = null
        return v
    }
}
