/*
 * Prepares the router for a VPN server through RouterOps. It finds the address clients connect to,
 * lists the LAN networks, picks a free /24 subnet for WireGuard or L2TP clients and opens the
 * firewall port. Each helper first reads the current rows with rows(ops, path), so repeated calls
 * reuse existing jpc-vpn objects instead of adding duplicates.
 */
package com.obtelin.ticket.data.security

class VpnService(private val ops: RouterOps) {

    // ── helpers ───────────────────────────────────────────────────────────────

    /** Where clients connect: <ddns>.sn.mynetname.net (ddns enabled if needed),
     *  else the WAN address. */
    private suspend fun endpoint(enable: Boolean): String {
        var cloud = rows(ops, "/ip/cloud").firstOrNull()
        if (enable && cloud != null && cloud["ddns-enabled"] != "true") {
            ops.run("/ip/cloud/set", mapOf("ddns-enabled" to "yes"))
            // Re-reads the cloud row so the returned dns-name comes from the updated settings, not
            // the stale row.
            cloud = rows(ops, "/ip/cloud").firstOrNull()
        }
        val dns = cloud?.get("dns-name")?.takeIf { it.isNotBlank() }
        // A blank dns-name falls back to public-address; with no cloud row at all the result is an
        // empty string.
        return dns ?: cloud?.get("public-address").orEmpty()
    }

    /** Networks of the enabled addresses on the LAN interfaces. */
    private suspend fun lanNets(): List<String> {
        val lan = sides(ops).lan.toSet()
        return rows(ops, "/ip/address")
            .filter { it["interface"] in lan && it["disabled"] != "true" }
            .mapNotNull { m -> m["network"]?.let { "$it/" + (m["address"] ?: "").substringAfter('/', "24") } }
            .distinct()
    }

    /** A /24 prefix (e.g. "10.77.0") not already used by any address or pool;
     *  falls back to the first candidate when all are taken. */
    private suspend fun freeNet(wg: Boolean): String {
        // Reuse the existing jpc-vpn subnet if there is one.
        if (!wg) rows(ops, "/ip/pool").firstOrNull { it["name"] == "jpc-vpn-pool" }
            ?.get("ranges")?.let { return it.substringBefore('-').substringBeforeLast('.') }
        else rows(ops, "/ip/address").firstOrNull { it["interface"] == "jpc-vpn" }
            ?.get("address")?.let { return it.substringBefore('/').substringBeforeLast('.') }
        val used = (rows(ops, "/ip/address").mapNotNull { it["address"]?.substringBefore('/')?.substringBeforeLast('.') }
            + rows(ops, "/ip/pool").flatMap { (it["ranges"] ?: "").split(',').map { r -> r.substringBefore('-').substringBeforeLast('.') } })
            .toSet()
        val candidates = if (wg) WG_NETS else L2TP_NETS
        // When every candidate is already used, the first one is returned even though it is taken.
        return candidates.firstOrNull { it !in used } ?: candidates.first()
    }

    /** Adds an input accept rule for the VPN port, placed before the first
     *  non-dynamic filter rule; does nothing if the rule already exists. */
    private suspend fun openPort(id: String, proto: String, ports: String?) {
        val path = "/ip/firewall/filter"
        // The rule is found by its comment, so calling again with the same id adds nothing.
        if (rows(ops, path).any { it["comment"] == "jpc-vpn:$id" }) return
        // The rule goes before the first non-dynamic rule; if there is none, it is added at the
        // end.
        val anchor = rows(ops, path).firstOrNull { it["dynamic"] != "true" }?.get(".id")
        ops.add(path, buildMap {
            put("chain", "input"); put("protocol", proto)
            ports?.let { put("dst-port", it) }
            put("action", "accept"); put("comment", "jpc-vpn:$id")
            anchor?.let { put("place-before", it) }
        }).getOrThrow()
    }

    private companion object {
        /**
         * The WireGuard and L2TP lists share no prefix, so both servers can get their first
         * candidate at the same time.
         */
        val WG_NETS = listOf("10.77.0", "10.79.0", "10.81.0", "172.30.77")
        val L2TP_NETS = listOf("10.78.0", "10.80.0", "10.82.0", "172.30.78")
    }
}
