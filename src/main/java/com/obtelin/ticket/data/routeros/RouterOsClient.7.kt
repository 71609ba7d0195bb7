/*
 * Configures a hotspot zone on a router in six ordered steps: gateway address, DHCP pool, DHCP
 * server, DHCP network, hotspot profile and hotspot server. Each step reads the existing rows
 * first and only adds or updates what is missing, so running it again is harmless. Later steps
 * refer to the fixed names "pool-obtelin" and "hs-obtelin" created earlier, which is why the order
 * matters.
 */
package com.obtelin.ticket.data.routeros

import io.ktor.client.HttpClient
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class RouterOsClient(private val creds: MikrotikCredentials) : MikrotikClient {

    private lateinit var client: HttpClient

    override suspend fun provisionHotspot(
        iface: String, gatewayIp: String, poolStart: String, poolEnd: String,
        dnsName: String, hotspotName: String, loginBy: String
    ): Result<List<String>> = runCatching {
        val done = mutableListOf<String>()

        // Records the step label in the returned list and runs the step
        suspend fun step(label: String, action: suspend () -> Unit) {
            done += label
            action()
        }

        val prefix = gatewayIp.substringBeforeLast('.')
        val cidr = "$prefix.0/24"

        // 1. Adresse du gateway sur l'interface WiFi (idempotent)
        step("Adresse passerelle $gatewayIp/24 sur $iface") {
            val addrs = getRows("/rest/ip/address")
            if (addrs.none { it["interface"] == iface && (it["address"] ?: "").startsWith("$gatewayIp/") }) {
                putAdd("/rest/ip/address", buildJsonObject {
                    put("address", "$gatewayIp/24"); put("interface", iface); put("comment", "Passerelle zone WiFi (ObteLin)")
                })
            }
        }

        // 2. Pool DHCP
        step("Pool DHCP $poolStart-$poolEnd") {
            val pools = getRows("/rest/ip/pool")
            val jpcPool = pools.firstOrNull { it["name"] == "pool-obtelin" }
            val poolBody = buildJsonObject { put("name", "pool-obtelin"); put("ranges", "$poolStart-$poolEnd") }
            // An existing pool is patched, so a rerun with new bounds replaces its ranges. A pool
            // row without ".id" is added again instead.
            if (jpcPool?.get(".id") != null) patchSet("/rest/ip/pool", jpcPool[".id"]!!, poolBody) else putAdd("/rest/ip/pool", poolBody)
        }

        // 3. Serveur DHCP
        step("Serveur DHCP") {
            val servers = getRows("/rest/ip/dhcp-server")
            // A server found by name is left unchanged even if its interface or pool differ.
            if (servers.none { it["name"] == "dhcp-obtelin" }) {
                putAdd("/rest/ip/dhcp-server", buildJsonObject {
                    put("name", "dhcp-obtelin"); put("interface", iface)
                    put("address-pool", "pool-obtelin"); put("lease-time", "1h"); put("disabled", "false")
                })
            }
        }

        // 4. Réseau DHCP
        step("Reseau DHCP $cidr") {
            val nets = getRows("/rest/ip/dhcp-server/network")
            if (nets.none { it["address"] == cidr }) {
                putAdd("/rest/ip/dhcp-server/network", buildJsonObject {
                    put("address", cidr); put("gateway", gatewayIp); put("dns-server", gatewayIp)
                })
            }
        }

        // 5. Profil hotspot
        step("Profil hotspot ($loginBy)") {
            val profiles = getRows("/rest/ip/hotspot/profile")
            val jpcProfile = profiles.firstOrNull { it["name"] == "hs-obtelin" }
            val profileBody = buildJsonObject {
                put("name", "hs-obtelin"); put("hotspot-address", gatewayIp)
                put("dns-name", dnsName); put("login-by", loginBy); put("html-directory", "hotspot")
            }
            // The profile is rewritten on every run, so changes to dnsName or loginBy take effect.
            if (jpcProfile?.get(".id") != null) patchSet("/rest/ip/hotspot/profile", jpcProfile[".id"]!!, profileBody)
            else putAdd("/rest/ip/hotspot/profile", profileBody)
        }

        // 6. Serveur hotspot
        step("Serveur hotspot \"$hotspotName\"") {
            val hotspots = getRows("/rest/ip/hotspot")
            // Matching is by hotspotName only, so an existing server keeps its old interface.
            if (hotspots.none { it["name"] == hotspotName }) {
                putAdd("/rest/ip/hotspot", buildJsonObject {
                    put("name", hotspotName); put("interface", iface)
                    put("address-pool", "pool-obtelin"); put("profile", "hs-obtelin"); put("disabled", "false")
                })
            }
        }

        // Holds all six labels in step order when every step succeeded.
        done
    }

}
