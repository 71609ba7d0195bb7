/*
 * The router auto setup: an audit of what the router already has, the options the wizard collects,
 * the plan of steps those give, and the run that applies the steps in order (identity, clock, WAN,
 * LAN bridge, LAN addressing, NAT, DNS, portal, throughput, hardening, backup, Wi-Fi last), each
 * step reading the router before it writes. Also the small address helpers the steps and the
 * wizard's pages use.
 */
package com.obtelin.ticket.data.setup

import com.obtelin.ticket.data.routeros.MikrotikClient
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

object RouterAutoSetup {

    /** How the router reaches the Internet. */
    enum class WanMode { KEEP, DHCP, STATIC, PPPOE }

    /** Wi-Fi security: open (the portal gives access), unchanged, or a WPA2/WPA3 password. */
    enum class WifiSecurity { OPEN, KEEP, WPA }

    enum class StepStatus { PENDING, RUNNING, DONE, SKIPPED, FAILED }

    /** One step of the plan; [detail] is the step's summary once it has run. */
    data class Step(val id: String, val title: String, val status: StepStatus = StepStatus.PENDING, val detail: String = "")

    /** Thrown by a step that cannot run on this router; the step is shown skipped, not failed. */
    class Skip(message: String) : Exception(message)

    /** A port of the router's front panel. */
    data class Port(val name: String, val hasIp: Boolean, val bridge: String?, val isWireless: Boolean, val running: Boolean)

    /** What the router has now, read before anything is changed. */
    data class Audit(
        val identity: String,
        val version: String,
        val timezone: String,
        val ntpEnabled: Boolean,
        /** The port that leads to the Internet (ether1 when nothing says otherwise). */
        val wan: String,
        val wanHasInternet: Boolean,
        val wanHasDhcpClient: Boolean,
        /** The bridge the Internet port sits in, with the port itself, when the WAN is bridged. */
        val wanBridge: String?,
        val wanBridgePort: String?,
        val pppoeClients: List<String>,
        val lanBridge: String?,
        val lanAddress: String?,
        val ports: List<Port>,
        /** Ethernet ports in no bridge, without address, other than the WAN. */
        val freePorts: List<String>,
        val wireless: List<String>,
        val wifi7: List<String>,
        /** The first radio's network name. */
        val ssid: String,
        /** True when the radios are open, false when protected, null without radios. */
        val wifiOpen: Boolean?,
        val hotspotServers: List<String>,
        val hotspotDnsName: String?,
        val dnsServers: String,
        val dnsRemote: Boolean,
        /** Features the device mode turns off (hotspot, scheduler, fetch...). */
        val blockedFeatures: List<String>,
        /** Share of the checks already in place, 0..100. */
        val score: Int,
        val ready: Boolean,
    )

    /** What the wizard asks for. */
    data class Options(
        val identity: String = "",
        val timezone: String = "",
        val wan: String? = null,
        val wanMode: WanMode = WanMode.KEEP,
        val wanAddress: String = "",
        val wanGateway: String = "",
        val pppoeUser: String = "",
        val pppoePassword: String = "",
        val dnsServers: String = "",
        val bridgeName: String = "",
        /** Null: the audit's free ports plus those already in the bridge. */
        val bridgePorts: Set<String>? = null,
        val gateway: String = "",
        val poolStart: String = "",
        val poolEnd: String = "",
        val hotspot: Boolean = true,
        val dnsName: String = "",
        val hotspotName: String = "",
        val loginBy: String = "",
        val configureWifi: Boolean = false,
        val ssid: String = "",
        val wifiPassword: String = "",
        val wifiSecurity: WifiSecurity = WifiSecurity.KEEP,
        val optimize: Boolean = true,
        val hardenServices: Boolean = true,
        val protectDns: Boolean = true,
        val backup: Boolean = true,
    )

    /** A row edit for a radio, applied directly or from the router's scheduler through [script]. */
    data class WifiOp(val path: String, val id: String, val params: Map<String, String>) {
        fun script(): String = path.trimStart('/').replace('/', ' ').let { menu ->
            "/$menu set $id " + params.entries.joinToString(" ") { (k, v) -> "$k=${q(v)}" }
        }
    }

    /** What a hotspot repair changed, warned about, and which Wi-Fi interfaces the portal covers. */
    data class HotspotFix(val fixes: List<Note>, val warnings: List<String>, val covered: List<String>)
    data class Note(val note: String)

    // ── Address helpers ──────────────────────────────────────────────

    fun isValidIp(v: String): Boolean {
        val parts = v.trim().split('.')
        return parts.size == 4 && parts.all { p -> p.isNotEmpty() && p.length <= 3 && p.all(Char::isDigit) && p.toInt() <= 255 }
    }

    /** Default DHCP range of the /24 around [gateway]: .10 to .254; blanks when it is not an address. */
    fun defaultPool(gateway: String): Pair<String, String> {
        if (!isValidIp(gateway)) return "" to ""
        val base = gateway.trim().substringBeforeLast('.')
        return "$base.10" to "$base.254"
    }

    /** Number of addresses from [start] to [end] (0 when either is not an address or the range is reversed). */
    fun poolSize(start: String, end: String): Int {
        if (!isValidIp(start) || !isValidIp(end)) return 0
        fun n(ip: String) = ip.trim().split('.').fold(0L) { acc, o -> acc * 256 + o.toLong() }
        return (n(end) - n(start) + 1).coerceIn(0, Int.MAX_VALUE.toLong()).toInt()
    }

    fun cidr24(gateway: String): String = gateway.trim().substringBeforeLast('.') + ".0/24"

    /** The /24 network of [gateway], or "?" while it is not an address. */
    fun subnetOf(gateway: String): String = if (isValidIp(gateway)) cidr24(gateway) else "?"

    private fun q(v: String) = "\"" + v.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$") + "\""
    private fun yes(v: String?) = v == "true" || v == "yes"

    // ── Audit ────────────────────────────────────────────────────────

    /** Reads the router: nothing is changed. */
    suspend fun audit(client: MikrotikClient): Audit {
        suspend fun rows(path: String) = client.listTable(path).getOrElse { emptyList() }
        val identity = rows("/system/identity").firstOrNull()?.get("name").orEmpty()
        val version = rows("/system/resource").firstOrNull()?.get("version").orEmpty()
        val clock = rows("/system/clock").firstOrNull().orEmpty()
        val ntp = rows("/system/ntp/client").firstOrNull().orEmpty()
        val ifaces = rows("/interface")
        val bridges = rows("/interface/bridge").mapNotNull { it["name"] }
        val bridgePorts = rows("/interface/bridge/port").filter { it["dynamic"] != "true" }
        val addresses = rows("/ip/address").filter { !yes(it["disabled"]) }
        val dhcpClients = rows("/ip/dhcp-client")
        val pppoe = rows("/interface/pppoe-client")
        val routes = rows("/ip/route")
        val wireless = rows("/interface/wireless")
        val wifi = rows("/interface/wifi")
        val profiles = rows("/interface/wireless/security-profiles")
        val hotspots = rows("/ip/hotspot")
        val hsProfiles = rows("/ip/hotspot/profile")
        val dns = rows("/ip/dns").firstOrNull().orEmpty()
        val mode = rows("/system/device-mode").firstOrNull().orEmpty()

        // The Internet port: a bound DHCP client, else a PPPoE client's port, else the default
        // route's interface, else the first ethernet port.
        val bound = dhcpClients.firstOrNull { it["status"] == "bound" && !yes(it["disabled"]) }?.get("interface")
        val wanIface = bound
            ?: pppoe.firstOrNull { !yes(it["disabled"]) }?.get("interface")
            ?: routes.firstOrNull { it["dst-address"] == "0.0.0.0/0" && yes(it["active"]) }
                ?.get("immediate-gw")?.substringAfter('%', "")?.takeIf { it.isNotBlank() }
            ?: ifaces.firstOrNull { it["type"] == "ether" }?.get("name") ?: "ether1"
        val wanBridge = if (wanIface in bridges) wanIface else bridgePorts.firstOrNull { it["interface"] == wanIface }?.get("bridge")
        val wanBridgePort = if (wanIface in bridges) null else wanBridge?.let { wanIface }
        val addressed = addresses.mapNotNull { it["interface"] }.toSet()
        val lanBridge = bridges.filter { it != wanBridge }.let { b -> b.firstOrNull { it in addressed } ?: b.firstOrNull() }
        val lanAddress = lanBridge?.let { b -> addresses.firstOrNull { it["interface"] == b }?.get("address") }
        val radios = wireless.mapNotNull { it["name"] } + wifi.mapNotNull { it["name"] }
        val ports = ifaces.filter { it["type"] in setOf("ether", "wlan", "wifi") }.mapNotNull { r ->
            val name = r["name"] ?: return@mapNotNull null
            Port(name, name in addressed, bridgePorts.firstOrNull { it["interface"] == name }?.get("bridge"),
                r["type"] != "ether" || name in radios, yes(r["running"]))
        }
        val freePorts = ports.filter { !it.isWireless && it.bridge == null && !it.hasIp && it.name != wanIface }.map { it.name }
        val wifiOpen = when {
            wireless.isNotEmpty() -> profiles.firstOrNull { yes(it["default"]) }?.let { it["mode"] == "none" } ?: true
            wifi.isNotEmpty() -> wifi.all { it["security.authentication-types"].isNullOrBlank() }
            else -> null
        }
        val hsProfile = hotspots.firstOrNull()?.get("profile")
        val internet = dnsReaches(client, "8.8.8.8")
        val natOk = rows("/ip/firewall/nat").any { it["chain"] == "srcnat" && it["action"] == "masquerade" && !yes(it["disabled"]) }
        val dhcpOnLan = lanBridge != null && rows("/ip/dhcp-server").any { it["interface"] == lanBridge }
        val checks = listOf(internet, lanBridge != null, lanAddress != null, dhcpOnLan, natOk, yes(dns["allow-remote-requests"]),
            hotspots.isNotEmpty(), yes(ntp["enabled"]))
        return Audit(
            identity = identity, version = version, timezone = clock["time-zone-name"].orEmpty(), ntpEnabled = yes(ntp["enabled"]),
            wan = wanIface, wanHasInternet = internet,
            wanHasDhcpClient = dhcpClients.any { it["interface"] == wanIface && !yes(it["disabled"]) },
            wanBridge = wanBridge, wanBridgePort = wanBridgePort,
            pppoeClients = pppoe.mapNotNull { it["name"] },
            lanBridge = lanBridge, lanAddress = lanAddress, ports = ports, freePorts = freePorts,
            wireless = wireless.mapNotNull { it["name"] }, wifi7 = wifi.mapNotNull { it["name"] }, wifiOpen = wifiOpen,
            ssid = wireless.firstOrNull()?.get("ssid") ?: wifi.firstOrNull()?.get("configuration.ssid").orEmpty(),
            hotspotServers = hotspots.mapNotNull { it["name"] },
            hotspotDnsName = hsProfiles.firstOrNull { it["name"] == hsProfile }?.get("dns-name"),
            dnsServers = dns["servers"].orEmpty(), dnsRemote = yes(dns["allow-remote-requests"]),
            blockedFeatures = FEATURES.filter { mode[it] == "no" || mode[it] == "false" },
            score = checks.count { it } * 100 / checks.size,
            ready = checks.all { it },
        )
    }

    private val FEATURES = listOf("hotspot", "scheduler", "fetch", "socks", "proxy", "bandwidth-test", "traffic-gen", "sniffer")

    // ── Plan and run ─────────────────────────────────────────────────

    /** The steps [apply] runs for these options, in order. */
    fun plan(audit: Audit, options: Options): List<Step> = buildList {
        if (options.identity.isNotBlank() && options.identity.trim() != audit.identity) add(Step("identity", "Nom du routeur"))
        add(Step("clock", "Horloge et NTP"))
        add(Step("wan", "Accès Internet (${options.wan ?: audit.wan})"))
        add(Step("bridge", "Pont du réseau local"))
        add(Step("lan", "Adresse, plage et serveur DHCP"))
        add(Step("nat", "Partage de la connexion (NAT)"))
        add(Step("dns", "DNS"))
        if (options.hotspot) add(Step("portal", "Portail hotspot"))
        if (options.optimize) add(Step("throughput", "Débit"))
        if (options.hardenServices || options.protectDns) add(Step("harden", "Sécurité"))
        if (options.backup) add(Step("backup", "Sauvegarde"))
        if (options.configureWifi) add(Step("wifi", "Wi-Fi"))
    }

    /**
     * Runs the plan step by step; [onSteps] gets the whole list after each change. A failed step
     * is marked and the run goes on; a [Skip] marks the step skipped.
     */
    suspend fun apply(client: MikrotikClient, audit: Audit, options: Options, onSteps: (List<Step>) -> Unit): List<Step> {
        var steps = plan(audit, options)
        onSteps(steps)
        val wan = options.wan ?: audit.wan
        val wanOut = Ref.ObjectRef<String>().apply { element = wan }
        val lan = Ref.ObjectRef<String>().apply { element = options.bridgeName.trim().takeIf { it.isNotBlank() && it == audit.lanBridge } ?: audit.lanBridge }
        val gateway = options.gateway.trim().ifBlank { audit.lanAddress?.substringBefore('/').orEmpty() }
        val (defStart, defEnd) = defaultPool(gateway)
        val poolStart = options.poolStart.trim().ifBlank { defStart }
        val poolEnd = options.poolEnd.trim().ifBlank { defEnd }
        @Suppress("UNCHECKED_CAST")
        suspend fun run(id: String): String? = when (id) {
            "identity" -> RouterSetupIdentityStep(options, audit, client)()
            "clock" -> RouterSetupClockStep(audit, options, client)()
            "wan" -> wanSummary(client, options, wan, audit, wanOut as Ref.ObjectRef<String?>)
            "bridge" -> bridgeStep(lan as Ref.ObjectRef<String?>, options, client, audit, wan)
            "lan" -> lanStep(lan, gateway, client, poolStart, poolEnd, options)
            "nat" -> natStep(client, wanOut)
            "dns" -> dnsStep(options, audit, client)
            "portal" -> portalStep(audit, client, lan.element, gateway, options, poolStart, poolEnd)
            "throughput" -> throughputStep(client, audit, options, wan, wanOut)
            "harden" -> RouterSetupHardeningStep(options, client, wanOut)()
            "backup" -> RouterSetupBackupStep(client)()
            "wifi" -> WifiApplyStep(options, client, audit).run()
            else -> null
        }
        for (step in steps.toList()) {
            fun mark(status: StepStatus, detail: String) {
                steps = steps.map { if (it.id == step.id) it.copy(status = status, detail = detail) else it }
                onSteps(steps)
            }
            mark(StepStatus.RUNNING, "")
            try {
                mark(StepStatus.DONE, run(step.id) ?: "déjà en place")
            } catch (c: CancellationException) {
                throw c
            } catch (s: Skip) {
                mark(StepStatus.SKIPPED, s.message.orEmpty())
            } catch (t: Throwable) {
                mark(StepStatus.FAILED, t.message ?: t.toString())
            }
        }
        return steps
    }

    // ── What the steps call ──────────────────────────────────────────

    /** Fixes the bridge's MAC to its first port's, so it does not change when ports move; null when already fixed. */
    suspend fun pinBridgeMac(client: MikrotikClient, bridge: String?): String? {
        if (bridge == null) return null
        val row = client.listTable("/interface/bridge").getOrElse { emptyList() }.firstOrNull { it["name"] == bridge } ?: return null
        if (row["auto-mac"] == "false" || row["auto-mac"] == "no") return null
        val first = client.listTable("/interface/bridge/port").getOrElse { emptyList() }
            .firstOrNull { it["bridge"] == bridge && it["dynamic"] != "true" }?.get("interface") ?: return null
        val mac = client.listTable("/interface").getOrElse { emptyList() }
            .firstOrNull { it["name"] == first }?.get("mac-address")?.takeIf { it.isNotBlank() } ?: return null
        client.setRow("/interface/bridge", row.getValue(".id"), mapOf("auto-mac" to "no", "admin-mac" to mac)).getOrThrow()
        return "MAC du pont fixée ($mac)"
    }

    /** Whether the router reaches [address] (a name is resolved by the router first). */
    private suspend fun dnsReaches(client: MikrotikClient, address: String): Boolean =
        client.call("/ping", mapOf("address" to address, "count" to "1")).getOrNull().orEmpty()
            .any { !it["time"].isNullOrBlank() || (it["received"]?.toIntOrNull() ?: 0) > 0 }

    /** Whether the router resolves a name and reaches it. */
    suspend fun dnsResolves(client: MikrotikClient): Boolean = dnsReaches(client, "cloudflare.com")

    /** Writes the [fallback] servers, opens the relay to the clients and empties the cache. */
    suspend fun repairDns(client: MikrotikClient, fallback: String): String {
        client.runCommand("/ip/dns/set", mapOf("servers" to fallback, "allow-remote-requests" to "yes")).getOrThrow()
        client.runCommand("/ip/dns/cache/flush", emptyMap())
        return "serveurs DNS $fallback"
    }

    /**
     * Lets the device that configures the router (the API session's address) through the portal,
     * so setting up the hotspot does not cut it off.
     */
    suspend fun bypassConfigurator(client: MikrotikClient) {
        val me = client.listTable("/user/active").getOrElse { emptyList() }
            .firstOrNull { it["via"] == "api" }?.get("address")?.takeIf { isValidIp(it) } ?: return
        val bindings = client.listTable("/ip/hotspot/ip-binding").getOrElse { emptyList() }
        if (bindings.any { it["address"] == me }) return
        client.addRow("/ip/hotspot/ip-binding", mapOf("address" to me, "type" to "bypassed", "comment" to "jpc-setup configurateur"))
    }

    /**
     * Repairs the hotspot servers that exist: re-enables a disabled one, warns when one sits off
     * the LAN bridge or its address, and lists the Wi-Fi interfaces its bridge covers.
     */
    suspend fun repairHotspot(client: MikrotikClient, lan: String?, gatewayIp: String): HotspotFix {
        val fixes = mutableListOf<Note>()
        val warnings = mutableListOf<String>()
        val servers = client.listTable("/ip/hotspot").getOrThrow()
        val ports = client.listTable("/interface/bridge/port").getOrElse { emptyList() }
        val radios = (client.listTable("/interface/wireless").getOrElse { emptyList() } +
            client.listTable("/interface/wifi").getOrElse { emptyList() }).mapNotNull { it["name"] }
        val addresses = client.listTable("/ip/address").getOrElse { emptyList() }
        val covered = mutableListOf<String>()
        for (s in servers) {
            val name = s["name"].orEmpty()
            val iface = s["interface"].orEmpty()
            if (yes(s["disabled"])) {
                client.setRow("/ip/hotspot", s.getValue(".id"), mapOf("disabled" to "no")).getOrThrow()
                fixes += Note("hotspot $name réactivé")
            }
            if (lan != null && iface != lan) warnings += "hotspot $name sur $iface et non sur le pont $lan"
            if (isValidIp(gatewayIp) && addresses.none { it["interface"] == iface && it["address"].orEmpty().startsWith("$gatewayIp/") })
                warnings += "la passerelle $gatewayIp n'est pas sur $iface"
            covered += radios.filter { r -> r == iface || ports.any { it["bridge"] == iface && it["interface"] == r } }
        }
        return HotspotFix(fixes, warnings, covered.distinct())
    }

    /** Sets the portal's address on the hotspot servers' profiles. */
    suspend fun setPortalDomain(client: MikrotikClient, dnsName: String): String {
        val used = client.listTable("/ip/hotspot").getOrThrow().mapNotNull { it["profile"] }.toSet()
        client.listTable("/ip/hotspot/profile").getOrThrow().filter { it["name"] in used }.forEach {
            client.setRow("/ip/hotspot/profile", it.getValue(".id"), mapOf("dns-name" to dnsName)).getOrThrow()
        }
        return "adresse du portail : $dnsName"
    }

    /**
     * Throughput tuning when [options] asks for it: MSS clamping when the Internet goes through a
     * PPPoE client, and FastTrack of established connections when no hotspot (whose per-client
     * limits FastTrack would skip) is there or planned.
     */
    suspend fun optimizeThroughput(client: MikrotikClient, audit: Audit, options: Options, wan: String, wanOut: String?): String? {
        if (!options.optimize) return null
        val done = mutableListOf<String>()
        val out = wanOut ?: wan
        if (out != wan) {
            val mangle = client.listTable("/ip/firewall/mangle").getOrElse { emptyList() }
            if (mangle.none { it["action"] == "change-mss" && it["out-interface"] == out }) {
                client.addRow("/ip/firewall/mangle", mapOf("chain" to "forward", "action" to "change-mss", "new-mss" to "clamp-to-pmtu",
                    "protocol" to "tcp", "tcp-flags" to "syn", "out-interface" to out, "comment" to "jpc-setup mss")).getOrThrow()
                done += "MSS ajusté sur $out"
            }
        }
        if (!options.hotspot && audit.hotspotServers.isEmpty()) {
            val filter = client.listTable("/ip/firewall/filter").getOrElse { emptyList() }
            if (filter.none { it["action"] == "fasttrack-connection" }) {
                client.addRow("/ip/firewall/filter", mapOf("chain" to "forward", "action" to "fasttrack-connection",
                    "connection-state" to "established,related", "comment" to "jpc-setup fasttrack")).getOrThrow()
                done += "FastTrack"
            }
        }
        return done.joinToString(" · ").ifBlank { null }
    }

    /** The radio edits that give [ssid] and [security] (and, with [optimize], 2.4 GHz b/g/n 20/40 MHz). */
    fun wifiOps(
        radios: List<Map<String, String>>,
        profiles: List<Map<String, String>>,
        wifiPkg: List<Map<String, String>>,
        ssid: String,
        security: WifiSecurity,
        wpaKey: String,
        optimize: Boolean,
    ): List<WifiOp> = buildList {
        profiles.firstOrNull { yes(it["default"]) }?.let { p ->
            when (security) {
                WifiSecurity.OPEN -> if (p["mode"] != "none") add(WifiOp("/interface/wireless/security-profiles", p.getValue(".id"), mapOf("mode" to "none")))
                WifiSecurity.WPA -> add(WifiOp("/interface/wireless/security-profiles", p.getValue(".id"), mapOf(
                    "mode" to "dynamic-keys", "authentication-types" to "wpa2-psk", "wpa2-pre-shared-key" to wpaKey)))
                WifiSecurity.KEEP -> Unit
            }
        }
        for (r in radios) {
            val p = buildMap {
                if (ssid.isNotBlank() && r["ssid"] != ssid) put("ssid", ssid)
                if (security == WifiSecurity.OPEN || security == WifiSecurity.WPA) put("security-profile", profiles.firstOrNull { yes(it["default"]) }?.get("name") ?: "default")
                if (optimize && r["band"].orEmpty().let { it.startsWith("2ghz") && !(it.contains("/n") || it.contains("onlyn")) })
                    { put("band", "2ghz-b/g/n"); put("channel-width", "20/40mhz-XX") }
                if (yes(r["disabled"])) put("disabled", "no")
            }
            if (p.isNotEmpty()) add(WifiOp("/interface/wireless", r.getValue(".id"), p))
        }
        for (w in wifiPkg) {
            val p = buildMap {
                if (ssid.isNotBlank() && w["configuration.ssid"] != ssid) put("configuration.ssid", ssid)
                when (security) {
                    WifiSecurity.OPEN -> put("security.authentication-types", "")
                    WifiSecurity.WPA -> { put("security.authentication-types", "wpa2-psk,wpa3-psk"); put("security.passphrase", wpaKey) }
                    WifiSecurity.KEEP -> Unit
                }
                if (yes(w["disabled"])) put("disabled", "no")
            }
            if (p.isNotEmpty()) add(WifiOp("/interface/wifi", w.getValue(".id"), p))
        }
    }

    /** The scheduler script that applies [lines] once, then removes its own task. */
    fun wifiTaskScript(lines: List<String>): String =
        (lines + "/system scheduler remove jpc-setup-wifi").joinToString("; ")
}
