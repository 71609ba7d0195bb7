/*
 * Creates or repairs a router's captive hotspot portal and returns a one-line status summary. If
 * the audit already lists hotspot servers, they are repaired and the portal domain may be updated.
 * Otherwise a hotspot is provisioned on the LAN bridge, followed by a best-effort repair.
 */
package com.obtelin.ticket.data.setup

import com.obtelin.ticket.data.routeros.MikrotikClient

/** Portail captif : réparer si déjà posé, sinon créer sur une bridge LAN. */
internal suspend fun portalStep(
    audit: RouterAutoSetup.Audit,
    client: MikrotikClient,
    lan: String?,
    gatewayIp: String,
    o: RouterAutoSetup.Options,
    poolStart: String,
    poolEnd: String,
): String {
    // Checked first, so neither path touches the router while the hotspot feature is blocked.
    if (audit.blockedFeatures.contains("hotspot")) throw RouterAutoSetup.Skip("Bloqué par le mode appareil : débloquez-le puis relancez")

    // ── Portail déjà PRÉSENT : on le répare, on ne le refait pas. ──
    if (audit.hotspotServers.isNotEmpty()) {
        RouterAutoSetup.bypassConfigurator(client)
        val fix = RouterAutoSetup.repairHotspot(client, lan, gatewayIp)
        val want = o.dnsName.trim().lowercase()
        val wantDns =
            if (want.isNotBlank() && want != audit.hotspotDnsName) want else null
        val dnsLine = wantDns?.let { RouterAutoSetup.setPortalDomain(client, it) }
        val lines = listOfNotNull(dnsLine) +
            fix.fixes.map { it.note } + fix.warnings.map { "⚠ $it" }
        return if (lines.isNotEmpty()) lines.joinToString(" · ") +
            (if (fix.covered.isNotEmpty()) " · couvert : ${fix.covered.joinToString()}" else "")
        else "déjà en place · Wi-Fi couvert : ${fix.covered.joinToString().ifBlank { "—" }}"
    }

    // ── Pas de portail : on le CRÉE. Il faut une bridge LAN + une plage. ──
    val onLan = lan ?: error("pont local absent")
    RouterAutoSetup.bypassConfigurator(client)
    val lines = client.provisionHotspot(
        onLan, gatewayIp,
        poolStart, poolEnd,
        o.dnsName.ifBlank { "wifi.zone" }, o.hotspotName,
        o.loginBy,
    ).getOrThrow()
    // Provisioning reports failures as lines prefixed "✗"; the first one becomes the thrown error.
    lines.firstOrNull { it.startsWith("✗") }?.let { error(it.removePrefix("✗ ")) }
    // A failed repair after creation is swallowed, and the summary then omits the extra notes.
    val fix = runCatching { RouterAutoSetup.repairHotspot(client, onLan, gatewayIp) }.getOrNull()
    val extra = if (fix != null)
        (fix.fixes.map { " · ${it.note}" } + fix.warnings.map { " · ⚠ $it" }).joinToString("") +
            (if (fix.covered.isNotEmpty()) " · Wi-Fi couvert : ${fix.covered.joinToString()}" else "")
    else ""
    return "portail sur $onLan · ${o.dnsName.ifBlank { "wifi.zone" }}$extra"
}
