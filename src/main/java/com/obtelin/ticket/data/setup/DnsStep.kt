/*
 * Configures the router's DNS service when the audit shows no servers, remote requests turned off
 * or a static WAN. It then checks that names resolve, and repairs the configuration with the
 * fallback servers if they do not. It returns the notes joined with " · ", or null when nothing
 * was changed and resolution already worked.
 */
package com.obtelin.ticket.data.setup

import com.obtelin.ticket.data.routeros.MikrotikClient

/** Serveurs DNS du routeur, repli Cloudflare+Google, puis résolution vérifiée. */
internal suspend fun dnsStep(
    options: RouterAutoSetup.Options,
    audit: RouterAutoSetup.Audit,
    client: MikrotikClient,
): String? {
    // Only the entries of options.dnsServers that pass isValidIp are kept, after splitting on
    // commas or spaces. If no entry is valid, the two default servers are used.
    val fallback = options.dnsServers.split(',', ' ')
        .map { it.trim() }
        .filter { RouterAutoSetup.isValidIp(it) }
        .joinToString(",")
        .ifBlank { "1.1.1.1,8.8.8.8" }
    val dnsServers = mutableListOf<String>()
    if (audit.dnsServers.isBlank() || !audit.dnsRemote || options.wanMode == RouterAutoSetup.WanMode.STATIC) {
        val params = buildMap {
            put("allow-remote-requests", "yes")
            put("cache-size", "4096KiB")
            // The servers are overwritten only when the router has none or the WAN is static.
            // Otherwise the existing servers stay and only the other settings are applied.
            if (audit.dnsServers.isBlank() || options.wanMode == RouterAutoSetup.WanMode.STATIC) put("servers", fallback)
        }
        // The row is edited by its .id when the table lists one, and the set command is used
        // otherwise. A failed listing counts as empty.
        val dnsId = client.listTable("/ip/dns").getOrDefault(emptyList()).firstOrNull()?.get(".id")
        // Retry without cache-size when the first attempt is rejected
        (if (dnsId != null) client.setRow("/ip/dns", dnsId, params) else client.runCommand("/ip/dns/set", params))
            .recoverCatching {
                (if (dnsId != null) client.setRow("/ip/dns", dnsId, params.minus("cache-size")) else client.runCommand("/ip/dns/set", params.minus("cache-size"))).getOrThrow()
            }
            .getOrThrow()
        // Records the servers that were written, or a note that only client requests were enabled.
        dnsServers.add(params["servers"] ?: "requêtes des clients acceptées")
    }
    if (RouterAutoSetup.dnsResolves(client)) {
        // The verified note is added only after a change, so an untouched working setup returns
        // null.
        if (dnsServers.isNotEmpty()) dnsServers.add("résolution vérifiée ✓")
    } else {
        dnsServers.add(RouterAutoSetup.repairDns(client, fallback))
        // Resolution is checked again after the repair, and a failure here only adds a warning
        // instead of throwing.
        dnsServers.add(if (RouterAutoSetup.dnsResolves(client)) "résolution des noms vérifiée ✓" else "⚠ résolution encore incertaine (sera revérifiée)")
    }
    return dnsServers.joinToString(" · ").ifBlank { null }
}
