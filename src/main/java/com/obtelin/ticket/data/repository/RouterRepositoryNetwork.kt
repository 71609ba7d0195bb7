/*
 * Network tools and hotspot helpers of the active router used by the network screens: a ping report,
 * a report of the WAN (default routes and a ping to the internet), a repair that re-enables disabled
 * default routes and flushes the DNS cache, and adding one hotspot user.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.domain.model.HotspotUserSpec

/** Pings target count times from the router and returns the result as readable lines. */
suspend fun RouterRepository.pingReport(target: String, count: Int): String =
    pingStats(target, count).fold(
        onSuccess = { s ->
            "${s.target}: ${s.received}/${s.sent} reçus, ${s.lossPercent}% perte" +
                (s.minMs?.let { min -> "\nmin $min ms • max ${s.timesMs.maxOrNull()} ms" } ?: "")
        },
        onFailure = { "[erreur] ${it.message}" },
    )

/** Lists the default routes with their gateway and state, then pings 8.8.8.8. Throws on a read failure. */
suspend fun RouterRepository.wanReport(): String {
    val routes = listTable("/ip/route", mapOf("dst-address" to "0.0.0.0/0")).getOrThrow()
    val lines = routes.map { r ->
        "0.0.0.0/0 → ${r["gateway"] ?: "?"}  ${if (r["active"] == "true") "actif" else "inactif"}${if (r["disabled"] == "true") " (désactivé)" else ""}"
    }.ifEmpty { listOf("Aucune route par défaut") }
    val internet = if (testInternet()) "✓ Internet" else "✗ Internet"
    return (lines + internet).joinToString("\n")
}

/** Re-enables disabled default routes and flushes the DNS cache; returns what was done. */
suspend fun RouterRepository.repairInternet(): Result<List<String>> = runCatching {
    val actions = mutableListOf<String>()
    listTable("/ip/route", mapOf("dst-address" to "0.0.0.0/0")).getOrThrow()
        .filter { it["disabled"] == "true" }
        .forEach { r ->
            val id = r[".id"] ?: return@forEach
            setItemDisabled("/ip/route", id, false).getOrThrow()
            actions += "Route par défaut réactivée (${r["gateway"] ?: id})"
        }
    runCommand("/ip/dns/cache/flush").getOrThrow()
    actions += "Cache DNS vidé"
    actions
}

/** Adds one hotspot user; blank optional fields are left out. */
suspend fun RouterRepository.addHotspotUser(spec: HotspotUserSpec): Result<Unit> =
    addRow(
        "/ip/hotspot/user",
        buildMap {
            put("name", spec.username)
            put("profile", spec.profile)
            spec.password?.let { put("password", it) }
            spec.comment?.let { put("comment", it) }
            spec.limitUptime?.let { put("limit-uptime", it) }
            spec.limitBytesTotal?.let { put("limit-bytes-total", it.toString()) }
        },
    )
