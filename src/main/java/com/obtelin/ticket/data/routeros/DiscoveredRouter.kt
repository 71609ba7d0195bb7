/*
 * Holds one discovery result per host and derives connection choices from it: the plain API is
 * preferred over TLS, and the display name falls back to the host.
 */
package com.obtelin.ticket.data.routeros

/**
 * Résultat unifié de la découverte.
 *
 *  - hasApi     → port 8728 RouterOS
 *  - hasApiTls  → port 8729 RouterOS TLS
 */
data class DiscoveredRouter(
    val host: String,
    val hasApi: Boolean = false,
    val hasApiTls: Boolean = false,
    val hasWinbox: Boolean = false,
    val identity: String = "",
    val board: String = "",
    val version: String = "",
    val mac: String = "",
    val viaMndp: Boolean = false,
    /** RouterOS platform announced over MNDP (e.g. "MikroTik"); empty when not announced. */
    val platform: String = "",
) {
    /**
     * Heard on the network (MNDP) but off the IP map: none of its API, API-TLS or Winbox ports
     * answered at the address found, so the form cannot reach it there as it stands.
     */
    val offMap: Boolean get() = !hasApi && !hasApiTls && !hasWinbox

    /** Port API suggéré par défaut. */
    val suggestedPort: Int get() = when {
        // Example: hasApi and hasApiTls both true gives 8728; neither true also gives 8728.
        hasApi -> 8728
        hasApiTls -> 8729
        else -> 8728
    }

    /** True si seul TLS est disponible. */
    val useTls: Boolean get() = !hasApi && hasApiTls

    val displayName: String get() = identity.ifBlank { host }

    val brand: String get() = board
}
