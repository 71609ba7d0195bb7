/*
 * Builds a read-only snapshot of the router's WireGuard and L2TP VPN setup, plus a WAN
 * reachability check, entirely from rows() queries through RouterOps. status() reads the version
 * first and only inspects WireGuard on version 7 or later. One endpoint value is shared by the
 * WireGuard server and the L2TP server.
 */
package com.obtelin.ticket.data.security

import com.obtelin.ticket.domain.model.isPrivateOrCgnat

class VpnService(private val ops: RouterOps) {

    /** Current config + per-peer live state. Reads only. */
    suspend fun status(): Status {
        val version = rows(ops, "/system/resource").firstOrNull()?.get("version").orEmpty()
        // The first part of rosVersion's result gates WireGuard; a "6.49" version leaves server
        // null and peers empty.
        val supported = rosVersion(version).first >= 7
        val endpoint = endpoint(false)
        val server = if (supported) wgServer(endpoint) else null
        // Peers stay empty whenever wgServer yields null, even on version 7.
        val peers = if (server == null) {
            emptyList()
        } else {
            rows(ops, "/interface/wireguard/peers")
                .filter { it["interface"] == WG_IFACE }
                .map {
                    val comment = it["comment"].orEmpty()
                    WgPeer(
                        it[".id"].orEmpty(),
                        comment.removePrefix(TAG).ifBlank { it["name"].orEmpty() },
                        it["allowed-address"].orEmpty().substringBefore(','),
                        it["public-key"].orEmpty(),
                        it["last-handshake"].orEmpty(),
                        it["rx"]?.toLongOrNull() ?: 0L,
                        it["tx"]?.toLongOrNull() ?: 0L,
                        it["disabled"] == "true",
                        listOfNotNull(
                            it["current-endpoint-address"]?.takeIf { s -> s.isNotBlank() },
                            it["current-endpoint-port"]?.takeIf { s -> s.isNotBlank() },
                        ).joinToString(":"),
                    )
                }
        }
        val l2tp = rows(ops, "/interface/l2tp-server/server").firstOrNull()?.let {
            L2tpServer(
                it["enabled"] == "true",
                it["use-ipsec"].orEmpty().let { s -> s == "yes" || s == "required" },
                it["ipsec-secret"].orEmpty(),
                endpoint,
            )
        }
        val active = rows(ops, "/ppp/active").filter { it["service"] == "l2tp" }
        val users = rows(ops, "/ppp/secret").filter { it["profile"] == PPP_PROFILE }.map {
            // A secret counts as online only when an active l2tp session has the same name;
            // otherwise address and uptime are blank.
            val on = active.firstOrNull { a -> a["name"] == it["name"] }
            L2tpUser(it[".id"].orEmpty(), it["name"].orEmpty(), it["password"].orEmpty(),
                it["disabled"] == "true", on != null, on?.get("address").orEmpty(), on?.get("uptime").orEmpty())
        }
        // The L2TP server is reported only when it is enabled or users exist.
        return Status(version, supported, server, peers, l2tp?.takeIf { it.enabled || users.isNotEmpty() },
            users, endpoint, lanNets())
    }

    /** Reports the router's WAN address, the public address known to /ip/cloud, and
     *  whether the WAN address is itself private or carrier-grade NAT. */
    suspend fun reachability(): Reach {
        val wan = sides(ops).wan.toSet()
        val priv = rows(ops, "/ip/address")
            .firstOrNull { it["interface"] in wan && it["disabled"] != "true" }
            ?.get("address")?.substringBefore('/').orEmpty()
        val pub = rows(ops, "/ip/cloud").firstOrNull()?.get("public-address").orEmpty()
        // With no WAN address, the private flag is false.
        return Reach(priv, pub, priv.isNotBlank() && isPrivateOrCgnat(priv), cgnatIp(priv))
    }

}
