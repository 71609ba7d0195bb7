/*
 * Brings the LAN bridge's addressing in line with the wizard: a gateway /24 address, the
 * pool-obtelin range, a DHCP server and its DHCP network. Each is added only when absent, and the
 * step returns the changes joined by " · ", or null when nothing changed. It needs lan to have
 * been filled by the bridge step first. A failed listing counts as empty, and a failed write
 * throws.
 */
package com.obtelin.ticket.data.setup

import com.obtelin.ticket.data.routeros.MikrotikClient
import kotlin.jvm.internal.Ref

internal suspend fun lanStep(
    lan: Ref.ObjectRef<String>,
    gatewayIp: String,
    client: MikrotikClient,
    poolStart: String,
    poolEnd: String,
    o: RouterAutoSetup.Options,
): String? {
    // ── LAN : passerelle + pool + DHCP (idempotent) ───────────────
    val lanReady = lan.element ?: error("pont local absent")
    // A blank gateway, as when the audit found no LAN address and none was typed, fails here
    // before anything is written.
    if (!RouterAutoSetup.isValidIp(gatewayIp)) throw IllegalArgumentException("Adresse de passerelle invalide : $gatewayIp")
    val applied = mutableListOf<String>()

    // IP passerelle sur le pont.
    val addrs = client.listTable("/ip/address").getOrDefault(emptyList())
    // Any address already on the bridge counts as done, even one other than the gateway.
    if (addrs.none { it["interface"] == lanReady }) {
        client.addRow(
            "/ip/address",
            mapOf("address" to "$gatewayIp/24", "interface" to lanReady, "comment" to "acme-setup LAN"),
        ).getOrThrow()
        applied += "$gatewayIp/24 sur $lanReady"
    } // déjà en place → rien (idempotent)

    // Pool d'adresses (ajusté à la plage saisie si un pool existe déjà).
    val pools = client.listTable("/ip/pool").getOrDefault(emptyList())
    val existing = pools.firstOrNull { it["name"] == "pool-obtelin" }
    // An existing pool is rewritten only when its range differs and the wizard typed a start or
    // end, so default ranges never overwrite it.
    if (existing == null) {
        client.addRow("/ip/pool", mapOf("name" to "pool-obtelin", "ranges" to "$poolStart-$poolEnd")).getOrThrow()
        applied += "plage $poolStart → $poolEnd"
    } else if (existing["ranges"] != "$poolStart-$poolEnd" && (o.poolStart.isNotBlank() || o.poolEnd.isNotBlank())) {
        client.setRow(
            "/ip/pool",
            existing.getValue(".id"),
            mapOf("ranges" to "$poolStart-$poolEnd"),
        ).getOrThrow()
        applied += "plage ajustée"
    }

    // Serveur DHCP (jamais désactivé de force).
    val servers = client.listTable("/ip/dhcp-server").getOrDefault(emptyList())
    // A server on the bridge under any name counts as present, and its pool is not checked.
    if (servers.none { it["interface"] == lanReady }) {
        client.addRow(
            "/ip/dhcp-server",
            mapOf(
                "name" to "dhcp-acmenet", "interface" to lanReady, "address-pool" to "pool-obtelin",
                "lease-time" to "1h", "disabled" to "no",
            ),
        ).getOrThrow()
        applied += "serveur DHCP"
    }

    // Réseau DHCP (gateway + dns-server = passerelle).
    val network = RouterAutoSetup.cidr24(gatewayIp)
    val nets = client.listTable("/ip/dhcp-server/network").getOrDefault(emptyList())
    if (nets.none { it["address"] == network }) {
        client.addRow(
            "/ip/dhcp-server/network",
            mapOf("address" to network, "gateway" to gatewayIp, "dns-server" to gatewayIp),
        ).getOrThrow()
        applied += "réseau $network"
    }

    // ── bilan ────────────────────────────────────────────────────────
    return applied.joinToString(" · ").ifBlank { null }
}
