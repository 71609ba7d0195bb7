/*
 * Brings the router's Internet port into the chosen WAN mode through a MikrotikClient, reading
 * each table before adding or changing rows. Every mode except KEEP first takes the port out of a
 * static bridge membership. Each mode then works on its own tables: DHCP clients, PPPoE clients,
 * or a static address with a default route. The uplink interface name goes back to the caller
 * through wanOut, and each change adds a French phrase to the returned summary.
 */
package com.obtelin.ticket.data.setup

import com.obtelin.ticket.data.routeros.MikrotikClient
import kotlin.jvm.internal.Ref

/**
 * Configures the Internet (WAN) port for the chosen WAN mode. Returns a summary of the changes made,
 * or null when nothing changed.
 */
internal suspend fun wanSummary(
    client: MikrotikClient,
    o: RouterAutoSetup.Options,
    wan: String,
    audit: RouterAutoSetup.Audit,
    wanOut: Ref.ObjectRef<String?>,
): String? {
    // Unless the WAN is kept as is, take the Internet port out of its bridge.
    val summary = mutableListOf<String>()
    // Dynamic rows are skipped, so only a static membership of the port is picked. A failed
    // listing counts as no rows.
    val wanBridgePort = client.listTable("/interface/bridge/port").getOrNull()
        .orEmpty().firstOrNull { it["interface"] == wan && it["dynamic"] != "true" }
    if (o.wanMode != RouterAutoSetup.WanMode.KEEP && wanBridgePort != null) {
        // The bridge MAC is pinned before the port is removed, and any note from pinBridgeMac
        // joins the summary.
        RouterAutoSetup.pinBridgeMac(client, wanBridgePort["bridge"])?.let { summary += it }
        // getOrThrow makes a failed removal abort the whole setup, and getValue throws if the row
        // has no .id.
        client.removeRow("/interface/bridge/port", wanBridgePort.getValue(".id")).getOrThrow()
        summary += "$wan retiré du pont ${wanBridgePort["bridge"]}"
    }
    when (o.wanMode) {
        RouterAutoSetup.WanMode.KEEP -> {
            // Keep the existing WAN, but refuse one that is bridged with the clients.
            if (audit.wanBridge != null) error(
                "Internet passe par le pont « ${audit.wanBridge} »" +
                    (audit.wanBridgePort?.let { " (câble sur $it)" } ?: "") +
                    " : le réseau du fournisseur et celui des clients sont mélangés. " +
                    "Utilisez « Repartir de zéro » pour séparer le port Internet."
            )
            // Only the first PPPoE client found by the audit is reported as the uplink.
            if (audit.pppoeClients.isNotEmpty()) wanOut.element = audit.pppoeClients.first()
            // The fallback runs only when a port was named in o.wan and the audit found neither
            // Internet access nor a DHCP client.
            if (!audit.wanHasInternet && !audit.wanHasDhcpClient && o.wan != null) {
                // No working client on the WAN yet: fall back to DHCP.
                client.addRow("/ip/dhcp-client", mapOf(
                    "interface" to wan, "disabled" to "no", "comment" to "jpc-setup WAN",
                )).getOrThrow()
                summary += "client DHCP sur $wan"
            }
        }
        RouterAutoSetup.WanMode.DHCP -> {
            client.listTable("/ip/dhcp-client").getOrNull().orEmpty()
                .firstOrNull { it["interface"] == wan }.let { if (it == null) {
                    client.addRow("/ip/dhcp-client", mapOf(
                        "interface" to wan, "disabled" to "no",
                        "add-default-route" to "yes", "use-peer-dns" to "yes",
                        "comment" to "jpc-setup WAN",
                    )).getOrThrow()
                    summary += "client DHCP sur $wan"
                } else if (it["disabled"] == "true") {
                    client.setRow("/ip/dhcp-client", it.getValue(".id"), mapOf("disabled" to "no")).getOrThrow()
                    summary += "client DHCP réactivé"
                } }
        }
        RouterAutoSetup.WanMode.STATIC -> {
            var addr = o.wanAddress.trim()
            if ('/' !in addr) addr += "/24"
            require(RouterAutoSetup.isValidIp(addr.substringBefore('/'))) { "Adresse IP Internet invalide" }
            require(RouterAutoSetup.isValidIp(o.wanGateway.trim())) { "Passerelle Internet invalide" }
            val addrRows = client.listTable("/ip/address").getOrNull().orEmpty()
            // The match is exact on the interface and address string, so the same IP with another
            // mask adds a second row.
            if (addrRows.none { it["interface"] == wan && it["address"] == addr }) {
                client.addRow("/ip/address",
                    mapOf("address" to addr, "interface" to wan, "comment" to "jpc-setup WAN")).getOrThrow()
            }
            val routes = client.listTable("/ip/route").getOrNull().orEmpty()
            // Only a default route to this exact gateway counts as present. Other default routes
            // are kept.
            if (routes.none { it["dst-address"] == "0.0.0.0/0" && it["gateway"] == o.wanGateway.trim() }) {
                client.addRow("/ip/route", mapOf(
                    "dst-address" to "0.0.0.0/0", "gateway" to o.wanGateway.trim(),
                    "comment" to "jpc-setup WAN",
                )).getOrThrow()
            }
            summary += "IP fixe $addr via ${o.wanGateway.trim()}"
        }
        RouterAutoSetup.WanMode.PPPOE -> {
            require(o.pppoeUser.isNotBlank()) { "Identifiant PPPoE manquant" }
            val pppoeName = "pppoe-jpc"
            val existing = client.listTable("/interface/pppoe-client").getOrNull().orEmpty()
                .firstOrNull { it["name"] == pppoeName || it["interface"] == wan }
            val values = mapOf(
                "interface" to wan, "user" to o.pppoeUser.trim(), "password" to o.pppoePassword,
                "add-default-route" to "yes", "use-peer-dns" to "yes", "disabled" to "no",
            )
            if (existing != null) client.setRow("/interface/pppoe-client", existing.getValue(".id"), values).getOrThrow()
            else client.addRow("/interface/pppoe-client",
                values + mapOf("name" to pppoeName, "comment" to "jpc-setup WAN")).getOrThrow()
            // The existing client's own name is reported if one was found; otherwise the fixed
            // name is used.
            wanOut.element = existing?.get("name") ?: pppoeName
            summary += "PPPoE ${o.pppoeUser.trim()} sur $wan"
        }
    }

    // An empty list joins to an empty string, which becomes null.
    return summary.joinToString(" · ").takeIf { it.isNotBlank() }
}
