/*
 * Snapshot of a tunnel's state: install flag, endpoint, handshake age, byte counters and the
 * routing choices in force.
 */
package com.obtelin.ticket.data.boost

/**
 * A null handshakeSec means no handshake is known, so up stays false; 120 counts as up, 200 does
 * not.
 */
data class TunnelStatus(
    val installed: Boolean,
    val endpoint: String,
    val handshakeSec: Long?,
    val rx: Long,
    val tx: Long,
    val routeOn: Boolean,
    val what: TunnelWhat?,
    val categories: Set<String>,
    val scopes: List<String>,
    val fallback: Boolean,
) {
    /** Handshake récent (< 3 min) = tunnel vraiment actif. */
    val up: Boolean get() = handshakeSec != null && handshakeSec < 180
}
