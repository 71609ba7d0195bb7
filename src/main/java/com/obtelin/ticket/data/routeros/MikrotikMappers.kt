/*
 * Converts raw RouterOS result rows, which are string maps, into domain models: ping replies
 * become one PingStats, and neighbor, ARP and DHCP lease rows are folded into one list of
 * NetDevice. The merge keeps one shared map of accumulators, and sources are applied in a fixed
 * order (neighbors, then ARP, then leases), so earlier sources win for fields that are only filled
 * while blank.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.NetDevice
import com.obtelin.ticket.domain.model.PingStats
import java.util.Locale

/**
 * Mapping from raw RouterOS rows to domain models. Row values arrive as strings.
 */

fun parsePingRows(target: String, requested: Int, rows: List<Map<String, String>>): PingStats {
    // Each reply time keeps only its leading digits, so "23ms" gives 23; a bare microsecond value
    // such as "450us" is converted to whole milliseconds. Rows with no time or no leading digit
    // are dropped.
    val times = rows.mapNotNull { row ->
        row["time"]?.trim()?.let { t ->
            val digits = t.takeWhile { it.isDigit() }   // keep leading digits, dropping any unit suffix
            val n = digits.toIntOrNull()
            if (t.removePrefix(digits).startsWith("us")) n?.div(1000) else n
        }
    }
    // Rows carrying a reply time count as received; otherwise fall back to the reported "received" counter.
    val received = rows.count { !it["time"].isNullOrBlank() }
        .takeIf { it > 0 }
        ?: rows.mapNotNull { it["received"]?.toIntOrNull() }.maxOrNull()
        ?: 0
    // sent is always the requested count, not the number of rows. For example, three rows that
    // have a time give received 3; with none, the largest "received" counter is used, and with no
    // counter at all it is 0.
    return PingStats(target = target, sent = requested, received = received, timesMs = times)
}

/**
 * Merge the three RouterOS sources (neighbors, ARP, DHCP leases) into one deduplicated
 * device list. Everything keys by MAC when known, falling back to IP, so a host that has
 * both shows as a single row enriched from every source it appears in.
 */
fun mergeNetDevices(
    neighbors: List<Map<String, String>>,
    arps: List<Map<String, String>>,
    leases: List<Map<String, String>>,
): List<NetDevice> {
    // Insertion order is kept, and because sortedWith is stable, devices that tie in the final
    // sort stay in source order.
    val map = LinkedHashMap<String, DeviceAcc>()
    // The prefixes keep a MAC key and an IP key from colliding, and a row that has a MAC is always
    // keyed by it.
    fun keyFor(mac: String, ip: String) = if (mac.isNotBlank()) "mac:$mac" else "ip:$ip"
    fun ensure(key: String): DeviceAcc = map.getOrPut(key) { DeviceAcc() }

    // 1) neighbor table first — best identity
    neighbors.forEach { r ->
        // IPv4 neighbor is usually under "address4"; falls back to plain "address".
        val ip = (r["address4"] ?: r["address"]).orEmpty().trim()
        // Upper-casing makes the same MAC match across sources that differ only in letter case.
        val mac = r["mac-address"].orEmpty().uppercase(Locale.ROOT)
        if (mac.isBlank() && ip.isBlank()) return@forEach
        val acc = ensure(keyFor(mac, ip))
        if (mac.isNotBlank()) acc.mac = mac
        if (ip.isNotBlank()) acc.ip = ip
        if (r["platform"].orEmpty().isNotBlank()) acc.platform = r["platform"]!!
        val board = (r["board"] ?: r["board-name"]).orEmpty()
        if (board.isNotBlank()) acc.board = board
        if (r["identity"].orEmpty().isNotBlank()) acc.identity = r["identity"]!!
        if (r["version"].orEmpty().isNotBlank()) acc.version = r["version"]!!
        if (r["interface"].orEmpty().isNotBlank()) acc.iface = r["interface"]!!
        // A device counts as MikroTik if its platform mentions it, in any case, or if any
        // software-id is present.
        val isMt = r["platform"].orEmpty().contains("mikrotik", true) ||
            r["software-id"].orEmpty().isNotBlank()
        if (isMt) acc.isMikrotik = true
        acc.via.add("neighbor")
    }

    // 2) ARP — the on-wire set
    arps.forEach { r ->
        if (r["invalid"] == "true" || r["disabled"] == "true") return@forEach
        val ip = r["address"].orEmpty().trim()
        val mac = r["mac-address"].orEmpty().uppercase(Locale.ROOT)
        if (mac.isBlank() && ip.isBlank()) return@forEach
        // If this MAC is already known, extend it; else keyed by mac/ip.
        val key = keyFor(mac, ip)
        // An ARP row with a new MAC whose IP already has an IP-only row, for example from a
        // neighbor without a MAC, is merged into that row and keeps its "ip:" key.
        val target = if (mac.isNotBlank() && map.containsKey(key).not() && map.containsKey("ip:$ip"))
            "ip:$ip" else key   // extend an existing ip-only row instead of adding a duplicate
        val acc = ensure(target)
        if (mac.isNotBlank()) acc.mac = mac
        // The first IP seen wins, so a neighbor's address is not overwritten.
        if (ip.isNotBlank() && acc.ip.isBlank()) acc.ip = ip
        if (acc.iface.isBlank() && r["interface"].orEmpty().isNotBlank()) acc.iface = r["interface"]!!
        acc.via.add("arp")
    }

    // 3) DHCP leases — hostnames
    leases.forEach { r ->
        val mac = r["mac-address"].orEmpty().uppercase(Locale.ROOT)
        // The active address is preferred over the configured lease address.
        val ip = (r["active-address"] ?: r["address"]).orEmpty().trim()
        if (mac.isBlank() && ip.isBlank()) return@forEach
        val key = keyFor(mac, ip)
        val target = if (mac.isNotBlank() && map.containsKey(key).not() && map.containsKey("ip:$ip"))
            "ip:$ip" else key
        val acc = ensure(target)
        if (mac.isNotBlank()) acc.mac = mac
        if (ip.isNotBlank() && acc.ip.isBlank()) acc.ip = ip
        // Only the first non-blank host name is kept.
        if (acc.host.isBlank() && r["host-name"].orEmpty().isNotBlank()) acc.host = r["host-name"]!!
        acc.via.add("dhcp")
    }

    return map.values
        .filter { it.ip.isNotBlank() || it.mac.isNotBlank() }
        .map { it.build() }
        // order by device type, then by last IPv4 octet
        .sortedWith(compareBy({ it.type.ordinal }, { it.ip.substringAfterLast('.').toIntOrNull() ?: 0 }))
}
