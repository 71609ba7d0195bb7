/*
 * Manages captive-portal exemptions on a router through RouterRepository, which exposes router
 * tables as lists of string maps. status() builds one Status snapshot from ip-binding rules,
 * ethernet ports with their bridge and WAN role, likely neighbor routers, and the cookie login
 * settings. bypassRouter and removeBypass add or delete "bypassed" ip-binding rows keyed by MAC.
 * freePort reads status() first, so it can refuse WAN ports or the last hotspot port. It then
 * calls ensureFreeNetwork to build the portal-free bridge before moving the port onto it, and
 * restorePort moves a port back to the hotspot bridge. enableAutoLogin rewrites the login methods
 * of every hotspot profile.
 */
package com.obtelin.ticket.data.hotspot

import com.obtelin.ticket.data.repository.RouterRepository

class BypassService(private val repo: RouterRepository) {

    companion object {
        private const val BIND = "/ip/hotspot/ip-binding"
        const val FREE_BRIDGE = "jpc-libre"
        /**
         * Rows created by this service carry this prefix in their comment, and status() uses the
         * prefix to choose which bindings to report.
         */
        const val TAG = "jpc-bypass"
        /**
         * Holds only the first three octets. The code appends ".1/24", ".10-…250" and ".0/24" to
         * build the gateway address, the pool range and the DHCP network.
         */
        const val FREE_NET = "10.77.0"   // /24 réservé au réseau « libre »
    }

    /**
     * free is true only when the port's bridge equals FREE_BRIDGE, and isWan comes from
     * wanInterfaces().
     */
    data class Port(
        val name: String,          // ether2
        val bridge: String?,       // null = hors bridge
        val running: Boolean,
        val free: Boolean,         // dans le bridge "libre" (pas de portail)
        val isWan: Boolean,        // port Internet (à préserver)
        val comment: String,
    )

    data class Neighbor(
        val mac: String,
        val ip: String,
        val identity: String,
        val platform: String,
        val board: String,
        val iface: String,
        val bypassed: Boolean,
    )

    data class Status(
        val bypassRules: List<Map<String, String>>,
        val ports: List<Port>,
        val neighbors: List<Neighbor>,
        val hotspotBridge: String?,
        /** Connexion par cookie active sur le profil hotspot. */
        val autoLogin: Boolean,
        /** Durée de validité du cookie (http-cookie-lifetime). */
        val cookieLifetime: String,
    )

    /**
     * Any read failure becomes an empty list, so callers treat an unreadable table as having no
     * rows.
     */
    private suspend fun rows(path: String): List<Map<String, String>> =
        repo.listTable(path).getOrElse { emptyList() }

    private suspend fun wanInterfaces(): Set<String> {
        val dhcp = rows("/ip/dhcp-client").mapNotNull { it["interface"] }
        val pppoe = rows("/interface/pppoe-client").mapNotNull { it["interface"] }
        val gw = rows("/ip/route").filter { it["dst-address"] == "0.0.0.0/0" }
            .mapNotNull { it["immediate-gw"]?.substringAfter('%', "")?.takeIf(String::isNotBlank) }
        return (dhcp + pppoe + gw).toSet()
    }

    /** Lit l'état du bypass : règles, ports, voisins, bridge du hotspot et auto-login. */
    suspend fun status(): Result<Status> = runCatching {
        // This read uses getOrThrow, so a failing ip-binding table fails the whole status() call,
        // while the other tables fall back to empty.
        val binds = repo.listTable(BIND).getOrThrow()

        val hotspotRows = rows("/ip/hotspot").filter { it["disabled"] != "true" }
        // Only the first enabled hotspot counts. Its interface becomes the hotspot bridge that
        // freePort and restorePort use.
        val hsBridge = hotspotRows.firstOrNull()?.get("interface")

        val bridgePorts = rows("/interface/bridge/port")
        val wan = wanInterfaces()
        // A port that is in no bridge gets a null bridge, and an ethernet row without a name gets
        // "" as its name.
        val ports = rows("/interface/ethernet").map { e ->
            val name = e["name"] ?: ""
            val br = bridgePorts.firstOrNull { it["interface"] == name }?.get("bridge")
            Port(
                name = name,
                bridge = br,
                running = e["running"] == "true",
                free = br == FREE_BRIDGE,
                isWan = name in wan,
                comment = e["comment"] ?: "",
            )
        }

        // MACs are uppercased before the set is built. Neighbors are then matched against it by
        // their normalized MAC.
        val bypassedMacs = binds.filter { it["type"] == "bypassed" }
            .mapNotNull { it["mac-address"]?.uppercase() }.toSet()
        val leases = rows("/ip/dhcp-server/lease")

        // Voisins du réseau : découverte /ip/neighbor, puis baux DHCP dont le nom
        // d'hôte évoque un routeur ou un point d'accès.
        val arp = rows("/ip/neighbor").mapNotNull { n ->
            val mac = n["mac-address"]?.let(IpBindingRules::normalizeMac) ?: return@mapNotNull null
            // The address falls back from address to address4. The interface keeps only the text
            // before the first comma, so "ether3,bridge1" gives "ether3".
            Neighbor(mac, n["address"] ?: n["address4"] ?: "", n["identity"] ?: "",
                n["platform"] ?: "", n["board"] ?: "", (n["interface"] ?: "").substringBefore(','),
                mac in bypassedMacs)
        }
        val kw = listOf("router", "tp-link", "tplink", "tenda", "huawei", "zte", "mercusys",
            "dlink", "d-link", "archer", "ubnt", "mikrotik", "netgear", "linksys", "asus",
            "cpe", "ap-", "nanostation", "litebeam")
        // A lease counts as a neighbor only if its host name contains one of the kw words,
        // ignoring case. For example, "TP-Link_Archer" matches "tp-link", and such entries get
        // "DHCP" as their platform.
        val dhcp = leases.mapNotNull { l ->
            val host = l["host-name"] ?: ""
            val mac = l["mac-address"]?.let(IpBindingRules::normalizeMac) ?: return@mapNotNull null
            val plausible = kw.any { host.contains(it, true) }
            if (!plausible) return@mapNotNull null
            Neighbor(mac, l["address"] ?: "", host, "DHCP", "", l["server"] ?: "", mac in bypassedMacs)
        }
        // Discovery entries come first, so when a MAC appears in both sources, the /ip/neighbor
        // entry is kept.
        val neighbors = (arp + dhcp).distinctBy { it.mac }

        // État de l'auto-login : profil du hotspot actif (ou le premier profil),
        // méthodes de connexion et durée du cookie.
        val prof = hotspotRows.firstOrNull()?.get("profile")
        // If no profile matches the hotspot's profile name, the first profile in the table is used
        // instead.
        val sp = rows("/ip/hotspot/profile").firstOrNull { it["name"] == prof }
            ?: rows("/ip/hotspot/profile").firstOrNull()
        val loginBy = sp?.get("login-by") ?: ""
        // True whenever login-by contains the text "cookie" anywhere, for example
        // "http-chap,cookie".
        val autoLogin = loginBy.contains("mac-cookie") || loginBy.contains("cookie")
        val lifetime = sp?.get("http-cookie-lifetime") ?: ""

        // The reported rules include every bypassed binding, plus any row whose comment starts
        // with TAG, whatever its type.
        val rules = binds.filter { (it["comment"] ?: "").startsWith(TAG) || it["type"] == "bypassed" }

        Status(rules, ports, neighbors, hsBridge, autoLogin, lifetime)
    }

    // ── Bypass routeur ──────────────────────────────────────────────────────

    /** Crée une règle ip-binding « bypassed » pour le MAC donné (routeur client)
     *  et retire ce MAC des hôtes du hotspot. */
    suspend fun bypassRouter(macRaw: String, name: String): Result<Unit> = runCatching {
        // A null result from normalizeMac becomes a failed Result, and the router is left
        // untouched.
        val mac = IpBindingRules.normalizeMac(macRaw)
            ?: error("Adresse MAC invalide.")

        // Une seule règle ip-binding par MAC : on supprime les règles existantes.
        repo.listTable(BIND).getOrThrow()
            .filter { it["mac-address"]?.uppercase() == mac }
            .forEach { r -> r[".id"]?.let { repo.removeRow(BIND, it).getOrThrow() } }

        // Double quotes become single quotes, and a blank name becomes "routeur". For example, "
        // Salon " produces the comment "jpc-bypass Salon".
        val label = name.trim().replace("\"", "'")
        // The server value "all" makes the binding apply to every hotspot server. A failure here
        // throws after the old rules for this MAC have already been removed.
        repo.addRow(
            BIND,
            mapOf(
                "mac-address" to mac,
                "type" to "bypassed",
                "server" to "all",
                "comment" to "$TAG ${label.ifBlank { "routeur" }}",
            ),
        ).getOrThrow()

        // On retire le client des hôtes du hotspot ; les échecs sont ignorés.
        repo.listTable("/ip/hotspot/host", mapOf("mac-address" to mac)).getOrElse { emptyList() }
            .forEach { h -> h[".id"]?.let { repo.removeRow("/ip/hotspot/host", it) } }
    }

    /** Le même contournement, sous le nom que l'écran appelle (MAC saisi à la main). */
    suspend fun bypassMac(macRaw: String, name: String): Result<Unit> = bypassRouter(macRaw, name)

    /**
     * id is the .id of an ip-binding row, such as one taken from Status.bypassRules. The
     * repository result is returned unchanged.
     */
    suspend fun removeBypass(id: String): Result<Unit> = repo.removeRow(BIND, id)

    // ── Ports dédiés ────────────────────────────────────────────────────────

    /** Place un port dans le bridge « libre » (réseau sans portail + Internet). */
    suspend fun freePort(port: String): Result<Unit> = runCatching {
        // A fresh status() is read so that the port, WAN and bridge checks use the current router
        // state. Any failure aborts before anything changes.
        val st = status().getOrThrow()
        val p = st.ports.firstOrNull { it.name == port }
            ?: error("Port $port introuvable.")
        if (p.isWan) throw IllegalArgumentException("$port est le port Internet : il ne peut pas être libéré.")
        // A port already on the free bridge returns success without touching the router.
        if (p.free) return@runCatching

        // Garde-fou : un port qui porte le réseau wifi/hotspot du routeur ne se
        // « libère » pas : on y coupe tout le monde. On s'assure qu'un autre port
        // (ou le wifi) reste pour diffuser la zone du portail.
        val hsBridge = st.hotspotBridge
        if (hsBridge != null && p.bridge == hsBridge) {
            // Counts the other ethernet ports on the hotspot bridge plus its non-ether members,
            // such as wireless. For example, ether2 alone with wlan1 gives 0 + 1 and is allowed,
            // while ether2 alone gives 0 and is refused.
            val othersOnPorts = st.ports.count { it.bridge == hsBridge && it.name != port }
            val hsRuntime = rows("/interface/bridge/port").count {
                it["bridge"] == hsBridge && !(it["interface"] ?: "").startsWith("ether")
            }
            if (othersOnPorts + hsRuntime <= 0) throw IllegalArgumentException(
                "$port est le seul port du hotspot : le libérer couperait la zone Wi-Fi."
            )
        }

        // The free network is built before the port moves, so the port is never pointed at a
        // bridge that does not exist.
        ensureFreeNetwork()

        val existing = rows("/interface/bridge/port").firstOrNull { it["interface"] == port }
        if (existing != null) {
            // An existing bridge membership is re-pointed rather than added again, and its .id is
            // assumed to be present.
            repo.setRow("/interface/bridge/port", existing[".id"]!!, mapOf("bridge" to FREE_BRIDGE)).getOrThrow()
        } else {
            // Port encore routé (adresse IP) : ne pas l'absorber silencieusement.
            val routed = rows("/ip/address").any { it["interface"] == port }
            if (routed) throw IllegalArgumentException(
                "$port porte une adresse IP : retirez-la d'abord ou choisissez un autre port."
            )
            // A port with no bridge membership and no IP address gets a new membership, tagged
            // with TAG.
            repo.addRow(
                "/interface/bridge/port",
                mapOf("bridge" to FREE_BRIDGE, "interface" to port, "comment" to TAG),
            ).getOrThrow()
        }
    }

    /** Remet un port dédié sur le bridge hotspot (portail de nouveau actif). */
    suspend fun restorePort(port: String): Result<Unit> = runCatching {
        val st = status().getOrThrow()
        val hsBridge = st.hotspotBridge ?: error("Aucun hotspot actif.")
        // Whatever bridge membership the port has is moved to the hotspot bridge, without checking
        // that it was on the free bridge.
        val entry = rows("/interface/bridge/port").firstOrNull { it["interface"] == port }
            ?: error("Port $port introuvable.")
        repo.setRow("/interface/bridge/port", entry[".id"]!!, mapOf("bridge" to hsBridge)).getOrThrow()
    }

    /** Idempotent : crée bridge + IP + pool + DHCP + NAT du réseau sans portail. */
    private suspend fun ensureFreeNetwork() {
        if (rows("/interface/bridge").none { it["name"] == FREE_BRIDGE }) {
            repo.addRow("/interface/bridge", mapOf("name" to FREE_BRIDGE, "comment" to "ObteLin : réseau sans portail")).getOrThrow()
        }
        if (rows("/ip/address").none { it["interface"] == FREE_BRIDGE }) {
            repo.addRow("/ip/address", mapOf("address" to "$FREE_NET.1/24", "interface" to FREE_BRIDGE, "comment" to TAG)).getOrThrow()
        }
        if (rows("/ip/pool").none { it["name"] == FREE_BRIDGE }) {
            repo.addRow("/ip/pool", mapOf("name" to FREE_BRIDGE, "ranges" to "$FREE_NET.10-$FREE_NET.250")).getOrThrow()
        }
        if (rows("/ip/dhcp-server").none { it["interface"] == FREE_BRIDGE }) {
            repo.addRow("/ip/dhcp-server", mapOf(
                "name" to FREE_BRIDGE, "interface" to FREE_BRIDGE,
                "address-pool" to FREE_BRIDGE, "disabled" to "no",
            )).getOrThrow()
        }
        if (rows("/ip/dhcp-server/network").none { it["address"] == "$FREE_NET.0/24" }) {
            repo.addRow("/ip/dhcp-server/network", mapOf(
                "address" to "$FREE_NET.0/24", "gateway" to "$FREE_NET.1",
                "dns-server" to "$FREE_NET.1", "comment" to TAG,
            )).getOrThrow()
        }
        // The NAT rule is recognized by its comment being FREE_BRIDGE, not by its address.
        if (rows("/ip/firewall/nat").none { it["comment"] == FREE_BRIDGE }) {
            repo.addRow("/ip/firewall/nat", mapOf(
                "chain" to "srcnat", "src-address" to "$FREE_NET.0/24",
                "action" to "masquerade", "comment" to FREE_BRIDGE,
            )).getOrThrow()
        }
        // Si la liste d'interfaces LAN existe, on y ajoute le bridge libre
        // (un échec est ignoré).
        val lan = rows("/interface/list").firstOrNull { it["name"] == "LAN" }
        if (lan != null && rows("/interface/list/member").none {
                it["list"] == "LAN" && it["interface"] == FREE_BRIDGE
            }
        ) {
            // Wrapped in runCatching, so a refused list member does not abort the setup.
            runCatching {
                repo.addRow("/interface/list/member", mapOf("list" to "LAN", "interface" to FREE_BRIDGE)).getOrThrow()
            }
        }
        // Le DHCP du réseau libre annonce le routeur comme DNS : on autorise les
        // requêtes distantes (un échec est ignoré).
        runCatching {
            repo.runCommand("/ip/dns/set", mapOf("allow-remote-requests" to "yes")).getOrThrow()
        }
    }

    // ── Auto-login (réglage hotspot) ────────────────────────────────────────

    /**
     * Active la connexion par cookie sur chaque profil hotspot : méthodes
     * existantes (http-chap à défaut) + cookie + mac-cookie, avec la durée
     * [lifetime]. Si le profil refuse ce réglage, on réessaie sans mac-cookie.
     *
     * @return nombre de profils hotspot mis à jour.
     */
    suspend fun enableAutoLogin(lifetime: String = "1d"): Result<Int> = runCatching {
        // Counts only profiles that have an .id and were updated on the first or the second
        // attempt.
        var n = 0
        for (p in repo.listTable("/ip/hotspot/profile").getOrThrow()) {
            val id = p[".id"] ?: continue
            // For example, "http-chap, cookie" becomes [http-chap, cookie] and then want becomes
            // [http-chap, cookie, mac-cookie]. An empty login-by yields
            // http-chap,cookie,mac-cookie.
            val cur = (p["login-by"] ?: "").split(',').map { it.trim() }.filter { it.isNotEmpty() }
                .ifEmpty { listOf("http-chap") }
            val want = (cur + "cookie" + "mac-cookie").distinct()
            repo.setRow("/ip/hotspot/profile", id, mapOf(
                "login-by" to want.joinToString(","),
                "http-cookie-lifetime" to lifetime,
            )).onFailure {
                // Réglage refusé : on garde cookie seul, sans mac-cookie.
                repo.setRow("/ip/hotspot/profile", id, mapOf(
                    "login-by" to want.minus("mac-cookie").joinToString(","),
                    "http-cookie-lifetime" to lifetime,
                )).getOrThrow()
            }
            // If the second attempt fails, the whole call fails, and the profiles updated earlier
            // keep their new settings.
            n++
        }
        n
    }
}
