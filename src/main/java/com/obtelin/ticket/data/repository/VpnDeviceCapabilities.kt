package com.obtelin.ticket.data.repository

/**
 * Capacités détectées pour un appareil ; par défaut toutes à `true`.
 */
data class VpnDeviceCapabilities(
    val automaticFailover: Boolean = true,
)
