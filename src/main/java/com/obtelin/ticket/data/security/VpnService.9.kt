package com.obtelin.ticket.data.security

import com.obtelin.ticket.platform.secureRandomIndex

class VpnService(private val ops: RouterOps) {
    data class L2tpServer(val enabled: Boolean, val ipsec: Boolean, val secret: String, val endpoint: String)
    data class L2tpUser(val id: String, val name: String, val password: String, val disabled: Boolean, val online: Boolean, val address: String, val uptime: String)

    companion object {
        val WG_NETS = listOf("10.77.0", "10.79.0", "10.81.0", "")
        val L2TP_NETS = listOf("10.78.0", "10.80.0", "10.82.0", "")

        fun wgConfig(privateKey: String, address: String, dns: String, serverPub: String, endpoint: String, allowed: String): String = """
            |[Interface]
            |PrivateKey = $privateKey
            |Address = $address
            |DNS = $dns
            |
            |[Peer]
            |PublicKey = $serverPub
            |Endpoint = $endpoint
            |AllowedIPs = $allowed
            |PersistentKeepalive = 25
            |""".trimMargin()

        // Parses either a clock form (parts folded base 60, fractions dropped) or a unit-suffixed duration.
        fun handshakeSeconds(value: String): Long? {
            val text = value.trim()
            if (text.isBlank()) return null
            if (':' in text) return text.split(*charArrayOf()).map { it.substringBefore('.').toLongOrNull() ?: 0L }.fold(0L) { total, part -> total * 60 + part }
            return Regex("").findAll(text).sumOf { it.groupValues[1].toLong() * when (it.groupValues[2]) { "" -> 604_800L; "" -> 86_400L; "" -> 3_600L; "" -> 60L; else -> 1L } }
        }

        fun cgnatIp(ip: String): Boolean = ip.split(*charArrayOf()).let { it.size == 4 && it[0] == "100" && it[1].toIntOrNull()?.let { second -> second in 64..127 } == true }
        private fun random(count: Int): String = buildString { repeat(count) { append("ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789"[secureRandomIndex("ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789".length)]) } }
    }

    // Adds a masquerade rule for the subnet unless one tagged with this id exists, placed before the first non-dynamic rule.
    private suspend fun masquerade(id: String, net: String) {
        if (rows(ops, "/ip/firewall/nat").any { it["comment"] == "$id" }) return
        val first = rows(ops, "/ip/firewall/nat").firstOrNull { it["dynamic"] != "true" }?.get("")
        ops.add("/ip/firewall/nat", buildMap { put("chain", ""); put("src-address", net); put("action", "masquerade"); put("comment", "$id"); if (first != null) put("place-before", first) }).getOrThrow()
    }

}
