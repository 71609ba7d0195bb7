/*
 * The Wi-Fi zone's deploy on the active router: an optional new bridge, the client's hotspot
 * provisioning (gateway address, pool, DHCP, hotspot profile and server), the DNS servers, NAT
 * towards the WAN interface, the router's name and the chosen user profiles put on the zone's pool.
 * Each step leaves one line; the failed ones are also the report's errors.
 */
package com.obtelin.ticket.data.repository

/** What a zone deploy did: one line a step, and the lines of the steps that failed. */
data class HotspotDeployment(val steps: List<String>, val errors: List<String>)

suspend fun RouterRepository.deployHotspot(
    wanInterface: String,
    hotspotInterface: String,
    createBridge: Boolean,
    gateway: String,
    firstUsableIp: String,
    lastUsableIp: String,
    dnsServers: List<String>,
    routerName: String,
    loginMethods: List<String>,
    walledGarden: Boolean,
    userProfiles: List<String>,
): Result<HotspotDeployment> = runCatching {
    ensureConnected()
    val steps = mutableListOf<String>()
    fun step(label: String, result: Result<*>) { steps += result.fold({ "✓ $label" }, { "✗ $label — ${it.message}" }) }
    // A new bridge takes the typed name, or bridge-hotspot when the field is left blank.
    val iface = hotspotInterface.trim().ifBlank { "bridge-hotspot" }
    if (createBridge && listTable("/interface/bridge", mapOf("name" to iface)).getOrThrow().isEmpty()) {
        step("Bridge $iface", addRow("/interface/bridge", mapOf("name" to iface)))
    }
    steps += client.provisionHotspot(iface, gateway, firstUsableIp, lastUsableIp, "", routerName,
        loginMethods.joinToString(",")).getOrThrow()
    if (dnsServers.isNotEmpty()) {
        step("DNS ${dnsServers.joinToString(",")}", runCommand("/ip/dns/set",
            mapOf("servers" to dnsServers.joinToString(","), "allow-remote-requests" to "yes")))
    }
    val wan = wanInterface.trim()
    if (wan.isNotEmpty() && listTable("/ip/firewall/nat", mapOf("out-interface" to wan, "action" to "masquerade")).getOrThrow().isEmpty()) {
        step("NAT vers $wan", addRow("/ip/firewall/nat", mapOf("chain" to "srcnat", "action" to "masquerade", "out-interface" to wan)))
    }
    if (routerName.isNotBlank()) step("Nom du routeur $routerName", setIdentity(routerName))
    val profiles = if (userProfiles.isEmpty()) emptyList() else listTable("/ip/hotspot/user/profile").getOrThrow()
    userProfiles.forEach { name ->
        val id = profiles.firstOrNull { it["name"] == name }?.get(".id")
        step("Profil $name", if (id == null) Result.failure(IllegalStateException("introuvable"))
            else setRow("/ip/hotspot/user/profile", id, mapOf("address-pool" to "pool-obtelin")))
    }
    HotspotDeployment(steps, steps.filter { it.startsWith("✗") })
}
