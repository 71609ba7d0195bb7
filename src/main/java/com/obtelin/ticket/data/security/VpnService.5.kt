/*
 * Sets up an L2TP/IPsec VPN server on the router through ops, inside runCatching so any thrown
 * error becomes a failed Result. It creates the address pool, then the PPP profile that names that
 * pool, then the server that names the profile as its default. It then opens the firewall, adds
 * NAT and enables the endpoint.
 */
package com.obtelin.ticket.data.security

// This file shows part 4 of 9 of the VpnService class. This part sets up the L2TP/IPsec server:
// it creates the address pool, the PPP profile and the L2TP server settings, then opens the ports and masquerading.
// Members used here and declared in other parts:
//   private suspend fun endpoint(enable: Boolean): String
//   private suspend fun freeNet(wg: Boolean): String
//   private suspend fun openPort(id: String, proto: String, ports: String?)
//   private suspend fun masquerade(id: String, net: String)
//   companion object (random(len: Int): String)
class VpnService(private val ops: RouterOps) {

    /** Initialise le serveur L2TP/IPsec. [secret] = clé partagée ; vide ⇒ l'existante ou une générée. */
    suspend fun setupL2tp(secret: String = ""): Result<String> = runCatching {
        val net = freeNet(wg = false)

        // The pool is only created when missing, so an existing pool keeps its old ranges.
        if (ops.rows("/ip/pool").none { it["name"] == "jpc-vpn-pool" }) {
            ops.add("/ip/pool", mapOf(
                "name" to "jpc-vpn-pool", "ranges" to "$net.10-$net.250", "comment" to "ObteLin VPN",
            )).getOrThrow()
        }
        val existing = ops.rows("/ppp/profile").find { it["name"] == "jpc-vpn" }
        val local = existing?.get("local-address")?.takeIf { it.isNotBlank() } ?: "$net.1"
        val profile = mapOf(
            "local-address" to local, "remote-address" to "jpc-vpn-pool",
            "dns-server" to local, "use-encryption" to "yes", "change-tcp-mss" to "yes",
        )
        if (existing == null) ops.add("/ppp/profile", profile + mapOf("name" to "jpc-vpn", "comment" to "ObteLin VPN entreprise")).getOrThrow()
        else existing[".id"]?.let { ops.set("/ppp/profile", it, profile).getOrThrow() }

        // The secret comes from the argument, else the server's current secret, else 20 random
        // characters.
        val secretKey = secret.trim().ifBlank {
            ops.rows("/interface/l2tp-server/server").firstOrNull()?.get("ipsec-secret").orEmpty()
                .ifBlank { random(20) }
        }
        // A secret that is too short fails here, after the pool and profile have already been
        // written.
        require(secretKey.length >= 8) { "clé partagée : 8 caractères minimum" }
        ops.run("/interface/l2tp-server/server/set", mapOf(
            "enabled" to "yes", "use-ipsec" to "required",
            "ipsec-secret" to secretKey, "default-profile" to "jpc-vpn", "authentication" to "mschap2",
        )).getOrThrow()

        // These UDP ports are IKE (500), NAT traversal (4500) and L2TP (1701).
        openPort("l2tp", "udp", "500,4500,1701")
        openPort("esp", "ipsec-esp", null)
        masquerade("l2tp-nat", "$net.0/24")
        endpoint(true)
        "serveur L2TP/IPsec actif · clé partagée : $secretKey"
    }
}
