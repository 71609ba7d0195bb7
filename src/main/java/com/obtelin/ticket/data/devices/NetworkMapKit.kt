/*
 * Turns router responses that were already collected (interfaces, bridge hosts, wireless
 * registrations, leases, ARP and neighbors) into a map of devices grouped by port, without any
 * network access. build converts every MAC to one form through mac. It gives each MAC a single
 * physical port, taking sources in priority order, and decides online state from present plus the
 * wireless MACs. It then groups the devices under ports sorted for display. rate and search are
 * separate pure helpers for traffic counters and for filtering a built NetworkMap.
 */
package com.obtelin.ticket.data.devices

/**
 * Mapa de ports. Funcions pures (testejables sense xarxa).
 */
object NetworkMapKit {

    /**
     * Port key for devices whose port could not be resolved; it appears as a port entry only when
     * at least one device uses it.
     */
    const val UNLOCATED = "?"

    /** Tipus d'interfície que compten com a ports (la resta, p. ex. bridge, no). */
    private val PORT_TYPES = setOf("ether", "wlan", "wifi", "cap", "vlan")

    /** MAC canònica: majúscules i separador ':'. */
    fun mac(v: String?): String = (v ?: "").uppercase().replace('-', ':')

    /**
     * MACs realment vives. Entrades "reachable"/"delay"/"probe"/"permanent"/"stale"
     * compten com a online; sense status, només si complete=true o invalid=false i dynamic=true.
     */
    fun present(arp: List<Map<String, String>>): Set<String> {
        // "stale" counts as live, so entries that have not been confirmed recently still show as
        // online.
        val live = setOf("reachable", "delay", "probe", "permanent", "stale")
        val ok = arp.filter {
            when {
                // A non-empty status decides on its own; complete, invalid and dynamic are read
                // only when status is missing or empty.
                !it["status"].isNullOrEmpty() -> it["status"] in live
                it["complete"] == "true" -> true
                else -> it["invalid"] == "false" && it["dynamic"] == "true"
            }
        }
        // Entries without a MAC turn blank after mac and are dropped.
        return ok.mapNotNull { mac(it["mac-address"]).takeIf(String::isNotBlank) }.toSet()
    }

    /** Tràfic en bits/s: comptador que baixa o interval no positiu → 0. */
    fun rate(prevBytes: Long, curBytes: Long, dtMs: Long): Long {
        // A counter that goes down, as after a reset, gives 0 instead of a negative rate.
        if (curBytes < prevBytes || dtMs <= 0) return 0
        // Bytes become bits (×8) and milliseconds become seconds (×1000), e.g. 1000 bytes in 500
        // ms → 1000·8000/500 = 16000 bits/s.
        return (curBytes - prevBytes) * 8000 / dtMs
    }

    /**
     * Construeix el mapa a partir de les respostes del router ja recollides.
     */
    fun build(
        identity: String,
        board: String,
        wan: Set<String>,
        interfaces: List<Map<String, String>>,
        bridgeHosts: List<Map<String, String>>,
        wireless: List<Map<String, String>>,
        leases: List<Map<String, String>>,
        arp: List<Map<String, String>>,
        neighbors: List<Map<String, String>>,
    ): NetworkMap {
        val ifaceByName = interfaces.associateBy { it["name"].orEmpty() }
        val bridges = interfaces.filter { it["type"] == "bridge" }.mapNotNull { it["name"] }.toSet()
        val routerMacs = interfaces.mapNotNull { it["mac-address"]?.let(::mac) }.toSet()
        // Keeps the first comma-separated name, e.g. "ether2,bridge" → "ether2". Bridges and WAN
        // names give null, so they never become a device's port.
        fun physical(raw: String?): String? = raw?.substringBefore(',')?.trim()
            ?.takeIf { it.isNotBlank() && it !in bridges && it !in wan }

        // Port de cada MAC, per prioritat: wifi, hosts del bridge, veïns, ARP.
        val portOf = LinkedHashMap<String, String>()
        // MACs with a wireless registration on a valid port; they are also counted as online
        // below.
        val wifiMacs = HashSet<String>()
        for (w in wireless) {
            val m = mac(w["mac-address"])
            physical(w["interface"])?.let {
                // Wireless writes without checking, so it overrides nothing but itself; the later
                // sources only fill MACs that still have no port.
                if (m.isNotBlank()) { portOf[m] = it; wifiMacs.add(m) }
            }
        }
        for (h in bridgeHosts.filter { it["local"] != "true" }) {   // les locals són del mateix router
            val m = mac(h["mac-address"])
            if (m.isNotBlank() && m !in portOf) {
                physical(h["on-interface"])?.let { portOf[m] = it }
            }
        }
        // associateBy keeps the last neighbor row when a MAC repeats.
        val neighborByMac = neighbors.associateBy { mac(it["mac-address"]) }
        for ((m, n) in neighborByMac) {
            if (m.isNotBlank() && m !in portOf) {
                physical(n["interface"])?.let { portOf[m] = it }
            }
        }
        for (e in arp) {
            val m = mac(e["mac-address"])
            if (m.isNotBlank() && m !in portOf) {
                physical(e["interface"])?.let { portOf[m] = it }
            }
        }

        // Wireless clients are online even without a live ARP entry.
        val up = present(arp) + wifiMacs
        val leaseByMac = leases.associateBy { mac(it["mac-address"]) }
        // Only non-WAN ARP rows feed device IPs; the last row per MAC wins.
        val arpByMac = arp.filter { it["interface"] !in wan }.associateBy { mac(it["mac-address"]) }
        // WAN-side MACs, dropped from the candidates below unless another source gave them a port.
        val wanMacs = arp.filter { it["interface"] in wan }.mapNotNull { it["mac-address"]?.let(::mac) }.toSet()

        // Candidats: MACs amb port, ARP no-WAN i leases bound; fora les del router
        // i les vistes per la WAN que no tenen port.
        val candidates = (portOf.keys + arpByMac.keys + leaseByMac.filterValues { it["status"] == "bound" }.keys)
            .filter { it.isNotBlank() && it !in routerMacs && (it !in wanMacs || it in portOf) }
            .toSet()

        val devices = candidates.map { m ->
            val lease = leaseByMac[m]
            val neighbor = neighborByMac[m]
            val a = arpByMac[m]
            // Neighbor platform and board joined by a space; only when both are blank does it fall
            // back to the lease class-id.
            val os = listOfNotNull(neighbor?.get("platform")?.takeIf(String::isNotBlank),
                neighbor?.get("board")?.takeIf(String::isNotBlank)).joinToString(" ")
                .ifBlank { DeviceNaming.osFromClassId(lease?.get("class-id")) }
            MapDevice(
                mac = m,
                ip = // IP del lease; si no, la de l'ARP
                    lease?.get("address")?.takeIf(String::isNotBlank) ?: a?.get("address").orEmpty(),
                name = DeviceNaming.bestName(
                    lease?.get("comment"), neighbor?.get("identity"), lease?.get("host-name")),
                vendor = os,
                online = m in up,
                equipment = neighbor != null ||
                    os.contains(Regex("mikrotik|ubiquiti|ubnt|airos|tp-?link|tenda|huawei|cisco",
                        RegexOption.IGNORE_CASE)),
                port = portOf[m] ?: UNLOCATED,
                wifi = m in wifiMacs,
            )
        }.groupBy { it.port }

        // Enabled non-WAN interfaces of a port type, plus any interface that holds devices
        // whatever its type or state, plus UNLOCATED when needed; distinct removes repeats.
        val portNames = (interfaces.filter {
            (it["type"] in PORT_TYPES && it["name"] !in wan && it["disabled"] != "true") ||
                it["name"] in devices
        }.mapNotNull { it["name"] } + if (UNLOCATED in devices) listOf(UNLOCATED) else emptyList())
            .distinct()

        // Names without an interface row, such as UNLOCATED, get an empty type, running=false and
        // zero counters. Ports with devices come first, UNLOCATED follows the real ports, then
        // natural order pads digit runs to four digits ("ether3" → "ether0003" before
        // "ether0012").
        val ports = portNames.map { name ->
            val it = ifaceByName[name]
            // Inside a port: equipment first, then online devices, then label ignoring case.
            MapPort(
                name = name,
                type = it?.get("type").orEmpty(),
                running = it?.get("running") == "true",
                rx = it?.get("rx-byte")?.toLongOrNull() ?: 0,
                tx = it?.get("tx-byte")?.toLongOrNull() ?: 0,
                comment = it?.get("comment").orEmpty(),
                devices = devices[name].orEmpty().sortedWith(
                    compareByDescending<MapDevice> { d -> d.equipment }
                        .thenByDescending { d -> d.online }
                        .thenBy { d -> d.label.lowercase() }),
            )
        }.sortedWith(compareBy<MapPort> { it.devices.isEmpty() }
            .thenBy { it.name == UNLOCATED }
            .thenBy { natural(it.name) })

        return NetworkMap(identity, board, wan.toList(), ports)
    }

    /** Clau d'ordre natural: port3 abans que port12. */
    private fun natural(s: String): String =
        s.replace(Regex("\\d+")) { it.value.padStart(4, '0') }

    /** Cerca pura per a la UI del mapa: etiqueta, IP, MAC, fabricant o port. */
    fun search(map: NetworkMap, q: String): List<MapDevice> {
        val needle = q.trim().lowercase()
        // A blank query returns no devices, not all of them.
        if (needle.isBlank()) return emptyList()
        // Case-insensitive substring match on any of the five fields.
        return map.devices.filter { d ->
            listOf(d.label, d.ip, d.mac, d.vendor, d.port).any { it.lowercase().contains(needle) }
        }
    }
}
