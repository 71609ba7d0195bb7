/*
 * Kinds of monitoring alerts, in up and down pairs for device reachability, network path and
 * internet access, serializable with kotlinx.serialization.
 */
package com.obtelin.ticket.data.monitor

import kotlinx.serialization.Serializable

@Serializable
enum class AlertKind {
    /** Un équipement devient injoignable. */
    OFFLINE,

    /** Un équipement revient joignable. */
    ONLINE,

    /** Le chemin passe par le LAN. */
    PATH_LAN,

    /** Le chemin passe par le WAN. */
    PATH_WAN,

    /** Internet ne passe plus. */
    INTERNET_DOWN,

    /** Internet revient. */
    INTERNET_UP,
}
