/*
 * Sets up a RouterOS WireGuard server named jpc-vpn through RouterOps, which reads rows and adds
 * entries by path. setupWireGuard checks the major version, then creates the interface and its /24
 * address only when they are missing, so calling it again skips both steps. It then reads them
 * back through wgServer and uses that port and address for the firewall and NAT steps. Any
 * failure, including a failed add, comes back as a failed Result.
 */
package com.obtelin.ticket.data.security

class VpnService(private val ops: RouterOps) {

    // ───── WireGuard helpers ────────────────────────────────────────

    /** The WireGuard server `jpc-vpn`, or null when WireGuard isn't set up.
     *  Address = the jpc-vpn ip/address (empty if none);
     *  endpoint = the public address given by the caller. */
    private suspend fun wgServer(endpoint: String): WgServer? {
        // Returns null only when no interface is named jpc-vpn; a missing or unparsable
        // listen-port gives port 0.
        val w = ops.rows("/interface/wireguard").firstOrNull { it["name"] == "jpc-vpn" } ?: return null
        val addr = ops.rows("/ip/address").firstOrNull { it["interface"] == "jpc-vpn" }?.get("address").orEmpty()
        return WgServer("jpc-vpn", w["listen-port"]?.toIntOrNull() ?: 0, addr, w["public-key"].orEmpty(),
            endpoint, w["disabled"] == "true")
    }

    /**
     * Turn on the WireGuard server (RouterOS 7) : creates `jpc-vpn` on a free UDP
     * port, gives it a free /24, opens the firewall and NATs the clients.
     * Older RouterOS versions are rejected.
     */
    suspend fun setupWireGuard(port: Int = 13231): Result<String> = runCatching {
        val os = ops.rows("/system/resource").firstOrNull()?.get("version").orEmpty()
        // A failed require is caught by runCatching and returned as a failed Result, so older
        // routers are never changed.
        require(rosVersion(os).first >= 7) {
            "WireGuard demande RouterOS 7 (ce routeur : $os) : utilisez L2TP/IPsec ou mettez RouterOS à jour"
        }
        val wgs = ops.rows("/interface/wireguard")
        if (wgs.none { it["name"] == "jpc-vpn" }) {
            val taken = wgs.mapNotNull { it["listen-port"]?.toIntOrNull() }.toSet()
            // Takes the first port not in use, counting up from the requested one; with 13231 and
            // 13232 taken, 13233 is chosen.
            val p = generateSequence(port) { it + 1 }.first { it !in taken }
            ops.add("/interface/wireguard", mapOf("name" to "jpc-vpn", "listen-port" to p.toString(),
                "comment" to "ObteLin VPN entreprise")).getOrThrow()
        }
        // The result is used only as the first three octets, giving 'net.1/24' for the router
        // side.
        val net = freeNet(true)
        if (ops.rows("/ip/address").none { it["interface"] == "jpc-vpn" })
            ops.add("/ip/address", mapOf("address" to "$net.1/24", "interface" to "jpc-vpn",
                "comment" to "jpc-vpn:wg")).getOrThrow()
        // The interface is read back from the router, so the port and address come from what was
        // created.
        val wgServer = checkNotNull(wgServer(endpoint(true))) { "interface WireGuard non créée" }
        openPort("wg", "udp", wgServer.port.toString())
        masquerade("wg-nat", wgServer.address.toNet())
        "serveur WireGuard prêt sur le port UDP ${wgServer.port} (${wgServer.address}) · adresse publique : " +
            wgServer.endpoint.ifBlank { "à préciser" }
    }

}
