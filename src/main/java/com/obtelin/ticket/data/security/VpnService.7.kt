/*
 * Tears down the router's "jpc-vpn" VPN setup through RouterOps. Each step lists rows under a menu
 * path, keeps those whose interface, name, profile or comment marks them as jpc-vpn, and removes
 * each by its ".id". Rows without a string ".id" are skipped. Entries that name the jpc-vpn
 * interface or profile are removed before the interface and profile themselves.
 */
package com.obtelin.ticket.data.security

class VpnService(private val ops: RouterOps) {

    /** Retire complètement le VPN entreprise (tout ce qui porte le préfixe). */
    suspend fun removeAll(): String {
        // Peers WireGuard
        for (r in ops.rows("/interface/wireguard/peers").filter { it["interface"] == "jpc-vpn" }) {
            ops.remove("/interface/wireguard/peers", r[".id"] as? String ?: continue)
        }
        // Adresse de l'interface
        for (r in ops.rows("/ip/address").filter { it["interface"] == "jpc-vpn" }) {
            ops.remove("/ip/address", r[".id"] as? String ?: continue)
        }
        // Interface WireGuard
        for (r in ops.rows("/interface/wireguard").filter { it["name"] == "jpc-vpn" }) {
            ops.remove("/interface/wireguard", r[".id"] as? String ?: continue)
        }
        // Secrets PPP
        for (r in ops.rows("/ppp/secret").filter { it["profile"] == "jpc-vpn" }) {
            ops.remove("/ppp/secret", r[".id"] as? String ?: continue)
        }
        // Serveur L2TP
        ops.rows("/interface/l2tp-server/server").firstOrNull()?.let { s ->
            // on ne désactive le serveur que s'il utilise notre profil
            if (s["default-profile"] == "jpc-vpn") {
                // Only the first server row is checked, and only when it defaults to jpc-vpn. It
                // is then disabled and pointed back to default-encryption before the jpc-vpn
                // profile is deleted.
                ops.run("/interface/l2tp-server/server/set", mapOf("enabled" to "no", "default-profile" to "default-encryption"))
            }
        }
        // Profil PPP + pool
        for (r in ops.rows("/ppp/profile").filter { it["name"] == "jpc-vpn" }) {
            ops.remove("/ppp/profile", r[".id"] as? String ?: continue)
        }
        for (r in ops.rows("/ip/pool").filter { it["name"] == "jpc-vpn-pool" }) {
            ops.remove("/ip/pool", r[".id"] as? String ?: continue)
        }
        // Règles (filtre et NAT) portant le préfixe
        for (path in listOf("/ip/firewall/filter", "/ip/firewall/nat")) {
            for (r in ops.rows(path)) {
                // A missing or non-string comment becomes "", which never has the prefix, so that
                // rule is kept.
                val c = r["comment"] as? String ?: ""
                // Here continue moves on to the next rule of the same path.
                if (c.startsWith("jpc-vpn:")) ops.remove(path, r[".id"] as? String ?: continue)
            }
        }
        // The same message is returned even when nothing matched.
        return "VPN entreprise retiré"
    }

}
