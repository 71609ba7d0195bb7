/*
 * Runs router operations over one session each: ping statistics, clock and NTP setup, masquerade
 * NAT with DNS, counting active hotspot users, and hotspot provisioning. Each operation sends
 * command word lists through talk, and each public method wraps its work in runCatching, so a
 * thrown error becomes a failed Result. Provisioning sends each of its steps through runStep,
 * which records success or failure in a log. A failing step therefore does not stop the later
 * ones, and the call returns the log.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.PingStats

// Ping, clock, NAT and DNS, active-user count and hotspot provisioning operations of
// RouterOsApiClient; each one runs over a session.
// Members used here but declared elsewhere in the class:
//   private suspend fun <T> session(block: (Session) -> T): T
//   private fun addGatewayAddress(session: Session, iface: String, gatewayIp: String)
//   private fun addDhcpPool(session: Session, poolName: String, poolStart: String, poolEnd: String)
//   private fun addDhcpNetwork(session: Session, network: String, gatewayIp: String)
//   private fun addHotspotProfile(session: Session, profileName: String, gatewayIp: String, dnsName: String, loginBy: String)
//   private fun addHotspotServer(session: Session, serverName: String, iface: String, poolName: String, profileName: String)
//   class Session
class RouterOsApiClient : MikrotikClient {

    private companion object

    /**
     * The ping result is built from the returned rows together with the requested address and
     * count.
     */
    override suspend fun pingStats(address: String, count: Int): Result<PingStats> = runCatching {
        session { t ->
            val rows = t.talk(listOf("/ping", "=address=$address", "=count=$count"))
            parsePingRows(address, count, rows)
        }
    }

    override suspend fun setClock(timezone: String, ntpServers: String): Result<Unit> = runCatching {
        session { s ->
            // Each setting falls back to a simpler form when the router rejects the first one.
            if (runCatching {
                    s.talk(listOf("/system/clock/set", "=time-zone-autodetect=no", "=time-zone-name=$timezone"))
                }.isFailure
            ) {
                s.talk(listOf("/system/clock/set", "=time-zone-name=$timezone"))
            }
            // Three NTP forms are tried in order: a servers list, then server-dns-names in unicast
            // mode, then fixed primary and secondary addresses. Only a failure of the last form
            // escapes.
            if (runCatching {
                    s.talk(listOf("/system/ntp/client/set", "=enabled=yes", "=servers=$ntpServers"))
                }.isFailure
            ) {
                if (runCatching {
                        s.talk(
                            listOf(
                                "/system/ntp/client/set",
                                "=enabled=yes",
                                "=mode=unicast",
                                "=server-dns-names=$ntpServers",
                            ),
                        )
                    }.isFailure
                ) {
                    s.talk(
                        listOf(
                            "/system/ntp/client/set",
                            "=enabled=yes",
                            "=mode=unicast",
                            "=primary-ntp=162.159.200.1",
                            "=secondary-ntp=216.239.35.0",
                        ),
                    )
                }
            }
        }
    }

    override suspend fun applyNatDns(wanInterface: String, dnsServers: String): Result<Unit> = runCatching {
        session { s ->
            val existingNat = runCatching { s.talk(listOf("/ip/firewall/nat/print", "?action=masquerade")) }
                .getOrDefault(emptyList())
            // A srcnat masquerade rule counts if it names this WAN interface or has a blank
            // out-interface. This keeps repeated runs from adding duplicate rules.
            val hasMasq = existingNat.any {
                it["chain"] == "srcnat" && (it["out-interface"] == wanInterface || it["out-interface"].isNullOrBlank())
            }
            if (!hasMasq) {
                s.talk(
                    listOf(
                        "/ip/firewall/nat/add",
                        "=chain=srcnat",
                        "=action=masquerade",
                        "=out-interface=$wanInterface",
                        "=comment=NAT sortie Internet (ObteLin)",
                    ),
                )
            }
            // DNS servers are set on every call, whether or not a NAT rule was added.
            s.talk(listOf("/ip/dns/set", "=servers=$dnsServers", "=allow-remote-requests=yes"))
        }
    }

    override suspend fun countActiveUsers(): Result<Int> = runCatching {
        // Returns the number of rows, one per active entry; an empty print gives 0.
        session { s -> s.talk(listOf("/ip/hotspot/active/print")).size }
    }

    override suspend fun provisionHotspot(
        iface: String,
        gatewayIp: String,
        poolStart: String,
        poolEnd: String,
        dnsName: String,
        hotspotName: String,
        loginBy: String,
    ): Result<List<String>> = runCatching {
        session { s ->
            val log = mutableListOf<String>()
            val cidr = gatewayIp.substringBeforeLast('.') + ".0/24"

            runStep(log, "Adresse passerelle $gatewayIp/24 sur $iface") {
                addGatewayAddress(s, iface, gatewayIp)
            }

            runStep(log, "Pool DHCP $poolStart-$poolEnd") {
                addDhcpPool(s, "pool-obtelin", poolStart, poolEnd)
            }

            runStep(log, "Serveur DHCP") {
                // The lookups by name and by interface are joined; any match skips creation. A
                // rerun, or a server already bound to this interface, therefore adds no second
                // server.
                val existingDhcp = s.talk(listOf("/ip/dhcp-server/print", "?name=dhcp-obtelin")) +
                    s.talk(listOf("/ip/dhcp-server/print", "?interface=$iface"))
                if (existingDhcp.isEmpty()) {
                    s.talk(
                        listOf(
                            "/ip/dhcp-server/add",
                            "=name=dhcp-obtelin",
                            "=interface=$iface",
                            "=address-pool=pool-obtelin",
                            "=lease-time=1h",
                            "=disabled=no",
                        ),
                    )
                }
            }

            runStep(log, "Reseau DHCP $cidr") {
                addDhcpNetwork(s, cidr, gatewayIp)
            }

            runStep(log, "Profil hotspot ($loginBy)") {
                addHotspotProfile(s, "hs-obtelin", gatewayIp, dnsName, loginBy)
            }

            // Refers to the pool and profile names used by the earlier steps, so this step relies
            // on those names existing on the router.
            runStep(log, "Serveur hotspot \"$hotspotName\"") {
                addHotspotServer(s, hotspotName, iface, "pool-obtelin", "hs-obtelin")
            }

            log
        }
    }

    /**
     * Catches any exception, logs it as a ✗ line with its message and never rethrows it.
     * Successful steps get a ✓ line, and the log keeps step order.
     */
    private fun runStep(log: MutableList<String>, label: String, block: () -> Unit) {
        runCatching { block() }
            .onSuccess { log += "✓ $label" }
            .onFailure { log += "✗ $label — ${it.message}" }
    }

}
