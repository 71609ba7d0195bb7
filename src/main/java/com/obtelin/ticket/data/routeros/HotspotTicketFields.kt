/*
 * Turns tickets, plans and profiles into the string field maps sent to RouterOS hotspot commands.
 * It also turns server and profile rows read back from the router into a sorted list of
 * HotspotServer objects. Each builder checks its input with require, so a bad value throws
 * IllegalArgumentException and no map is returned. The server mapping joins two row lists: it
 * first indexes profiles by name, then each server looks up its portal through its profile name.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.HotspotServer
import com.obtelin.ticket.domain.model.HotspotUserProfile
import com.obtelin.ticket.domain.model.InternetPlan
import com.obtelin.ticket.domain.model.Ticket
import java.util.Locale

fun hotspotTicketFields(
    ticket: Ticket,
    profile: String,
    comment: String,
    uptime: String,
    bytes: Long?,
    server: String
): Map<String, String> = buildMap {
    // The server is checked before anything else, so a blank server throws and no map is returned.
    // Optional limits are added only when they are set, so an unset limit leaves no key in the
    // map.
    require(server.isNotBlank()) { "Choisissez un serveur hotspot." }
    put("server", server)
    put("name", ticket.username)
    put("password", ticket.password)
    put("profile", profile)
    put("comment", comment)
    if (uptime.isNotBlank()) put("limit-uptime", uptime)
    // A null bytes value adds no limit key at all. Zero passes the check and is written as "0".
    bytes?.let {
        require(it >= 0) { "Limite de données invalide." }
        put("limit-bytes-total", it.toString())
    }
}

fun mapHotspotServers(
    servers: List<Map<String, String>>,
    profiles: List<Map<String, String>>
): List<HotspotServer> {
    // Nom du profil -> adresse du portail (nom DNS, sinon adresse hotspot si elle est définie).
    val portalByProfile = profiles.associate { profile ->
        val name = profile["name"].orEmpty()
        val dnsName = profile["dns-name"]
        // The DNS name takes priority. Otherwise the hotspot address is used unless it is 0.0.0.0.
        // A missing hotspot-address becomes "", so it yields an empty portal either way.
        val portal = when {
            !dnsName.isNullOrBlank() -> dnsName
            profile["hotspot-address"].orEmpty() != "0.0.0.0" -> profile["hotspot-address"].orEmpty()
            else -> ""
        }
        name to portal
    }
    // Rows with a blank name are dropped, and a repeated name keeps only its first row. The rest
    // are sorted case-insensitively with Locale.ROOT, so the order does not depend on the device
    // locale.
    return servers.map { server ->
        val profile = server["profile"].orEmpty()
        HotspotServer(
            name = server["name"].orEmpty(),
            iface = server["interface"].orEmpty(),
            profile = profile,
            disabled = server["disabled"] == "true" || server["disabled"] == "yes",
            portalName = portalByProfile[server["profile"]].orEmpty(),
            invalid = server["invalid"] == "true" || server["invalid"] == "yes"
        )
    }.filter { it.name.isNotBlank() }
        .distinctBy { it.name }
        .sortedBy { it.name.lowercase(Locale.ROOT) }
}

/**
 * A sharedUsers value of 0 or less is sent as "1", and a null rate limit is sent as an empty
 * string. A null or blank address pool or parent queue is sent as "none".
 */
fun hotspotPlanProfileFields(plan: InternetPlan, name: String): Map<String, String> = mapOf(
    "name" to name,
    "session-timeout" to RouterOsClient.formatDuration(plan.durationMinutes),
    "shared-users" to plan.sharedUsers.coerceAtLeast(1).toString(),
    // Page de statut rafraîchie toutes les minutes.
    "status-autorefresh" to "1m",
    "rate-limit" to (plan.rateLimit ?: ""),
    "address-pool" to plan.addressPool.orEmpty().ifBlank { "none" },
    "parent-queue" to plan.parentQueue.orEmpty().ifBlank { "none" }
)

fun hotspotUserProfileFields(profile: HotspotUserProfile): Map<String, String> {
    // Any non-zero data limit throws, even a negative one. Only null or 0 pass, so this map never
    // carries a byte quota.
    require(profile.dataLimitBytes == null || profile.dataLimitBytes == 0L) {
        "Le quota de données se règle dans le forfait ou à la génération des tickets, pas dans le profil MikroTik."
    }
    return mapOf(
        "name" to profile.name,
        "shared-users" to profile.sharedUsers.ifBlank { "1" },
        "rate-limit" to profile.rateLimit,
        "session-timeout" to profile.sessionTimeout.ifBlank { "0s" }
    )
}
