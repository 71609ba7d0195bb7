/*
 * Two traffic scopes for a tunnel, each with a French display label.
 */
package com.obtelin.ticket.data.boost

enum class TunnelWhat(val label: String) {
    SITES("Seulement les sites choisis"),
    ALL("Tout le trafic"),
}
