/*
 * Models the router's VPN state as immutable data classes that a VpnService built on an
 * AuthenticatedApiClient exposes. Status gathers an optional WireGuard server with its peers, an
 * optional L2TP server with its users, the arrival endpoint and the LAN networks. The shown code
 * keeps no mutable state of its own.
 */
package com.obtelin.ticket.data.security

/**
 * Lee el estado de la **VPN del router**:
 *  - WireGuard **server** (interfaz) + **peers** conectados (handshake reciente = conectado + tráfico).
 *  - Servidor **L2TP** (ajustes) + usuarios remotos.
 *  - Endpoint DDNS de llegada.
 */
class VpnService(private val auth: AuthenticatedApiClient) {

    /**
     * Read from auth on every access rather than cached, so it always reflects the client's
     * current value.
     */
    val endpoint: String get() = auth.endpoint

    /** Alcance desde el exterior. `wanIp` = dónde pega el router; `publicIp` = lo que ve el exterior. */
    data class Reach(
        val wanIp: String,      // IP WAN del router (donde termina el DDNS)
        val publicIp: String,   // IP pública real (lo que ve internet)
        val behindNat: Boolean, // true si publicIp ≠ wanIp → la VPN necesita port-forward
        val cgnat: Boolean,     // WAN en rango RFC6598 (100.64/10) → CGNAT, port-forward no sirve
    )

    /**
     * wg and l2tp are nullable, so callers must handle a missing server even when the peer or user
     * lists are empty.
     */
    data class Status(
        val version: String,
        val wgSupported: Boolean,
        val wg: WgServer?,
        val peers: List<WgPeer>,
        val l2tp: L2tpServer?,
        val l2tpUsers: List<L2tpUser>,
        val endpoint: String,     // IP:puerto DDNS de llegada
        val lanNets: List<String>, // redes internas alcanzables a través de la VPN
    )

    data class WgServer(
        val iface: String, val port: Int, val address: String,
        val publicKey: String, val endpoint: String, val disabled: Boolean,
    )

    /**
     * Online status comes from the raw lastHandshake text: 179 seconds gives online, 180 gives
     * offline, and a null from handshakeSeconds also gives offline.
     */
    data class WgPeer(
        val id: String, val name: String, val address: String,
        val publicKey: String, val lastHandshake: String,
        val rx: Long, val tx: Long, val disabled: Boolean, val endpoint: String,
    ) {
        /** "Conectado" = handshake hace < 180 s. */
        val online: Boolean get() = handshakeSeconds(lastHandshake)?.let { it < 180L } ?: false
    }

}
