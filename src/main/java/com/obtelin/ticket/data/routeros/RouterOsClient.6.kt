/*
 * Configures a router over REST paths: clock and NTP, a source-NAT masquerade rule with DNS
 * servers, and a count of active hotspot sessions. Each operation runs its steps in order inside
 * runCatching, so any thrown error becomes a failed Result, and steps already done stay applied.
 */
package com.obtelin.ticket.data.routeros

import io.ktor.client.HttpClient
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

public class RouterOsClient : MikrotikClient {

    private lateinit var client: HttpClient

    override suspend fun setClock(timezone: String, ntpServers: String): Result<Unit> = runCatching {
        // Réglage horaire + activation NTP client.
        runCatching {
            postSet(
                "/rest/system/clock",
                buildJsonObject { put("time-zone-autodetect", "no"); put("time-zone-name", timezone) },
            )
        }.onFailure {
            // Nouvel essai avec le seul fuseau horaire.
            postSet("/rest/system/clock", buildJsonObject { put("time-zone-name", timezone) })
        }
        postSet(
            "/rest/system/ntp/client",
            buildJsonObject { put("enabled", "yes"); put("servers", ntpServers) },
        )
    }

    override suspend fun applyNatDns(wanInterface: String, dnsServers: String): Result<Unit> = runCatching {
        // NAT : on n'ajoute la règle que si elle n'existe pas déjà.
        val nat = runCatching { getRows("/rest/ip/firewall/nat") }.getOrElse { emptyList() }
        val exists = nat.any {
            // A masquerade rule with a blank out-interface covers every interface, so it also
            // counts as present.
            it["action"] == "masquerade" && it["chain"] == "srcnat" &&
                (it["out-interface"] == wanInterface || it["out-interface"].isNullOrBlank())
        }
        if (!exists) {
            putAdd(
                "/rest/ip/firewall/nat",
                buildJsonObject {
                    put("chain", "srcnat")
                    put("action", "masquerade")
                    put("out-interface", wanInterface)
                    put("comment", "NAT sortie Internet (Acme)")
                },
            )
        }
        // DNS is written whether or not the rule was added.
        postSet(
            "/rest/ip/dns",
            buildJsonObject { put("servers", dnsServers); put("allow-remote-requests", "yes") },
        )
    }

    override suspend fun countActiveUsers(): Result<Int> = runCatching {
        getRows("/rest/ip/hotspot/active").size
    }
}
