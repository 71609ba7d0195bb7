package com.obtelin.ticket.data.boost

/** Données utiles d'un .conf WireGuard. */
data class WgConf(
    val privateKey: String,
    val addresses: List<String>,
    val dns: List<String>,
    val publicKey: String,
    val presharedKey: String?,
    val endpointHost: String,
    val endpointPort: Int,
    val mtu: Int?,
)
