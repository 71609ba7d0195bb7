/*
 * Stand-in for what lies around a MikroTik router (a device) and for its tools, used by
 * RouterOsStub; not part of the app. A modem on the uplink port (ether1) leases 192.168.100.2/24
 * to a DHCP client there and is the way to the Internet, whose line runs at [lineMbps]. From the
 * router's tables it computes: DHCP client state with its dynamic address, default route and DNS
 * servers; name resolution (static entries, or a reachable DNS server) for /ping and /tool/fetch;
 * /tool/fetch downloads timed by the line, the uplink port's negotiated rate and duplex and the
 * queue trees on the uplink; /interface/ethernet/monitor; DHCP release and renew;
 * /system/script/run, /system/backup/save, the device mode update (applied at the next reboot),
 * and the scheduler, whose tasks run their on-event in the console of RouterSshServer.
 */
package stubs

import java.nio.file.Files
import java.nio.file.Path

class RouterNetwork(
    private val tables: HashMap<String, MutableList<MutableMap<String, String>>>,
    private val settings: HashMap<String, MutableMap<String, String>>,
    private val newRow: (Map<String, String>) -> MutableMap<String, String>,
    private val console: () -> RouterSshServer,
    private val files: Path,
) {
    /** The port the modem is plugged into. */
    var uplink = "ether1"
    /** The Internet line's speed, in Mb/s. */
    var lineMbps = 40.0

    private val modemNet = "192.168.100"
    private val pendingMode = LinkedHashMap<String, String>()
    private val lastRun = HashMap<String, Long>()

    private fun table(menu: String) = tables.getOrPut(menu) { ArrayList() }
    private fun on(r: Map<String, String>) = r["disabled"] != "true"

    /** Ethernet rows (rate, duplex, MAC) for the ether interfaces that have none. */
    fun seed() {
        table("/interface").filter { it["type"] == "ether" }.forEachIndexed { i, iface ->
            val mac = iface.getOrPut("mac-address") { "48:8F:5A:00:00:%02X".format(i + 1) }
            if (table("/interface/ethernet").none { it["name"] == iface["name"] })
                table("/interface/ethernet") += newRow(mapOf("name" to iface["name"].orEmpty(), "mac-address" to mac,
                    "rate" to "1Gbps", "full-duplex" to "true", "auto-negotiation" to "true"))
        }
        sync()
    }

    /** Handles the commands computed here; false for the others. */
    fun run(cmd: String, attrs: Map<String, String>, reply: (Map<String, String>) -> Unit, trap: (String) -> Unit): Boolean {
        when (cmd) {
            "/ping" -> {
                val target = attrs["address"].orEmpty()
                if (isIp(target)) return false
                // A ping without a count stops after 4 replies here, whereas RouterOS keeps
                // pinging until the command is stopped.
                val count = attrs["count"]?.toIntOrNull() ?: 4
                if (!resolves(target)) { trap("could not resolve dns name"); return true }
                val up = defaultRoute() != null
                // Nothing is sent: every reply has fixed values, a time of 14 ms plus the sequence
                // number and a TTL of 56. RouterOS reports the round trips it actually measures.
                for (seq in 0 until count) reply(linkedMapOf("seq" to "$seq", "host" to target, "sent" to "${seq + 1}",
                    "received" to if (up) "${seq + 1}" else "0") + if (up) mapOf("time" to "${14 + seq}ms", "ttl" to "56") else mapOf("status" to "timeout"))
            }
            "/tool/fetch" -> fetch(attrs, reply, trap)
            "/interface/ethernet/monitor" -> {
                val name = attrs["numbers"] ?: attrs[".id"]
                val eth = table("/interface/ethernet").firstOrNull { it["name"] == name || it[".id"] == name } ?: run { trap("no such item"); return true }
                val link = table("/interface").any { it["name"] == eth["name"] && it["running"] == "true" && on(it) } && on(eth)
                reply(linkedMapOf("name" to eth["name"].orEmpty(), "status" to if (link) "link-ok" else "no-link",
                    "auto-negotiation" to if (eth["auto-negotiation"] == "false") "disabled" else "done") +
                    if (link) mapOf("rate" to eth["rate"].orEmpty(), "full-duplex" to (eth["full-duplex"] ?: "true")) else emptyMap())
            }
            "/ip/dhcp-client/release", "/ip/dhcp-client/renew" -> {
                val id = attrs["numbers"] ?: attrs[".id"]
                val c = table("/ip/dhcp-client").firstOrNull { it[".id"] == id || it["interface"] == id } ?: run { trap("no such item"); return true }
                if (cmd.endsWith("release")) { c["status"] = "searching..."; c.remove("address"); c.remove("gateway") }
                else sync()
            }
            "/system/script/run" -> {
                val id = attrs["numbers"] ?: attrs[".id"] ?: attrs[""]
                val s = table("/system/script").firstOrNull { it[".id"] == id || it["name"] == id } ?: run { trap("no such item"); return true }
                runLater(s["source"].orEmpty())
            }
            "/system/backup/save" -> {
                val name = (attrs["name"] ?: settings["/system/identity"]?.get("name") ?: "backup") + ".backup"
                // The backup written here is a plain-text dump of every table, sorted by menu. A
                // RouterOS .backup file is binary and cannot be read as text.
                Files.writeString(files.resolve(name), tables.entries.sortedBy { it.key }
                    .joinToString("\n") { (menu, rows) -> "$menu\n" + rows.joinToString("\n") { "  $it" } })
            }
            "/system/device-mode/update" -> pendingMode.putAll(attrs)
            "/system/reboot" -> { settings["/system/device-mode"]?.putAll(pendingMode); pendingMode.clear(); return false }
            else -> return false
        }
        return true
    }

    /** Brings the DHCP clients, their dynamic address and route and the peer DNS in line with the modem. */
    fun sync() {
        val clients = table("/ip/dhcp-client")
        val up = table("/interface").any { it["name"] == uplink && it["running"] == "true" && on(it) }
        var peerDns = ""
        for (c in clients) when {
            !on(c) -> { c["status"] = "stopped"; c.remove("address"); c.remove("gateway") }
            c["interface"] == uplink && up -> {
                c["status"] = "bound"; c["address"] = "$modemNet.2/24"; c["gateway"] = "$modemNet.1"; c["dhcp-server"] = "$modemNet.1"
                if (c["use-peer-dns"] != "no") peerDns = "$modemNet.1"
            }
            c["status"] != "searching..." || c.containsKey("address") -> { c["status"] = "searching..."; c.remove("address"); c.remove("gateway") }
        }
        val bound = clients.firstOrNull { it["status"] == "bound" }
        val addresses = table("/ip/address")
        addresses.removeAll { it["dynamic"] == "true" && it["comment"] == "modem" && (bound == null || it["interface"] != bound["interface"]) }
        if (bound != null && addresses.none { it["dynamic"] == "true" && it["interface"] == bound["interface"] })
            addresses += newRow(mapOf("address" to "$modemNet.2/24", "network" to "$modemNet.0", "interface" to bound["interface"].orEmpty(),
                "dynamic" to "true", "comment" to "modem"))
        val routes = table("/ip/route")
        val wantRoute = bound != null && bound["add-default-route"] != "no"
        routes.removeAll { it["dynamic"] == "true" && it["comment"] == "modem" && !wantRoute }
        if (wantRoute && routes.none { it["dynamic"] == "true" && it["comment"] == "modem" })
            routes += newRow(mapOf("dst-address" to "0.0.0.0/0", "gateway" to "$modemNet.1", "immediate-gw" to "$modemNet.1%$uplink",
                "distance" to "1", "dynamic" to "true", "active" to "true", "comment" to "modem"))
        routes.filter { it["dynamic"] != "true" }.forEach { it["active"] = on(it).toString() }
        settings["/ip/dns"]?.set("dynamic-servers", peerDns)
        addresses.forEach { a -> a["address"]?.takeIf { '/' in it }?.let { a["network"] = network(it) } }
    }

    /** Runs the scheduler's tasks that are due; called every second ([lock] guards the tables). */
    fun tick(now: Long, lock: Any) {
        val due = synchronized(lock) {
            table("/system/scheduler").filter { on(it) && !it["on-event"].isNullOrBlank() }.filter { t ->
                val every = seconds(t["interval"].orEmpty())
                val id = t.getValue(".id")
                val last = lastRun.getOrPut(id) { now }
                every > 0 && now - last >= every * 1000
            }.onEach { lastRun[it.getValue(".id")] = now }.map { it["on-event"].orEmpty() }
        }
        due.forEach { script -> runCatching { console().runScript(script, StringBuilder()) } }
    }

    private fun runLater(source: String) {
        Thread({ runCatching { console().runScript(source, StringBuilder()) } }, "routeros-script").apply { isDaemon = true }.start()
    }

    private fun fetch(attrs: Map<String, String>, reply: (Map<String, String>) -> Unit, trap: (String) -> Unit) {
        val url = attrs["url"] ?: run { trap("failure: missing url"); return }
        val host = url.substringAfter("://").substringBefore('/').substringBefore(':')
        if (!isIp(host) && !resolves(host)) { trap("failure: could not resolve dns name"); return }
        val route = defaultRoute()
        if ((isIp(host) && !reaches(host)) || (!isIp(host) && route == null)) { trap("failure: connection timeout"); return }
        val bytes = Regex("[?&]bytes=(\\d+)").find(url)?.groupValues?.get(1)?.toLongOrNull() ?: 16_384L
        val eth = table("/interface/ethernet").firstOrNull { it["name"] == uplink }
        var mbps = minOf(lineMbps, rateMbps(eth?.get("rate")) ?: lineMbps)
        if (eth?.get("full-duplex") == "false") mbps /= 2
        table("/queue/tree").filter { on(it) && (it["parent"] == "global" || it["parent"] == uplink) }
            .mapNotNull { rateMbps(it["max-limit"]) }.minOrNull()?.let { mbps = minOf(mbps, it) }
        // No data is transferred. The size comes from a bytes= query parameter (16384 by default).
        // The duration comes from the slowest of the line, the uplink rate (halved at half duplex)
        // and the queue limits, and is at least 1s: for example, 50,000,000 bytes at 40 Mb/s gives
        // 10s. RouterOS fetch really downloads the file and times the transfer.
        val secs = maxOf(1L, Math.round(bytes * 8 / (mbps * 1_000_000)))
        reply(linkedMapOf("status" to "finished", "downloaded" to "${bytes / 1024}", "total" to "${bytes / 1024}", "duration" to "${secs}s"))
    }

    private fun resolves(name: String): Boolean {
        if (table("/ip/dns/static").any { on(it) && it["name"] == name }) return true
        val dns = settings["/ip/dns"].orEmpty()
        val servers = (dns["servers"].orEmpty() + "," + dns["dynamic-servers"].orEmpty()).split(',').map { it.trim() }.filter(::isIp)
        return servers.any { reaches(it) }
    }

    private fun defaultRoute() = table("/ip/route").firstOrNull { on(it) && it["dst-address"] == "0.0.0.0/0" && it["active"] != "false" }

    private fun reaches(ip: String) =
        table("/ip/address").any { on(it) && covers(it["address"].orEmpty(), ip) } ||
            table("/ip/route").any { on(it) && it["active"] != "false" && covers(it["dst-address"].orEmpty(), ip) }

    companion object {
        private fun bits(ip: String) = ip.split('.').mapNotNull { it.toIntOrNull() }.takeIf { it.size == 4 }?.fold(0L) { a, b -> a * 256 + b }
        fun isIp(v: String) = bits(v) != null
        private fun mask(len: Int) = if (len == 0) 0L else (0xFFFFFFFFL shl (32 - len)) and 0xFFFFFFFFL
        private fun covers(cidr: String, ip: String): Boolean {
            val net = bits(cidr.substringBefore('/')) ?: return false
            val m = mask(cidr.substringAfter('/', "32").toIntOrNull() ?: 32)
            return (bits(ip) ?: return false) and m == net and m
        }
        private fun network(cidr: String): String {
            val b = bits(cidr.substringBefore('/')) ?: return ""
            val n = b and mask(cidr.substringAfter('/').toIntOrNull() ?: 32)
            return (3 downTo 0).joinToString(".") { ((n shr (it * 8)) and 255).toString() }
        }
        /** "1Gbps", "100Mbps", "10M", "512k" (the larger side of "a/b") in Mb/s; null for none or 0. */
        private fun rateMbps(v: String?): Double? = v?.split('/')?.mapNotNull { side ->
            val s = side.trim().lowercase()
            val n = Regex("(\\d+(?:\\.\\d+)?)").find(s)?.value?.toDoubleOrNull() ?: return@mapNotNull null
            when { "g" in s -> n * 1000; "m" in s -> n; "k" in s -> n / 1000; else -> n / 1_000_000 }
        }?.filter { it > 0 }?.maxOrNull()
        /** "3s", "1m", "00:00:03", "1h30m" in seconds. */
        private fun seconds(v: String): Long {
            Regex("^(\\d+):(\\d+):(\\d+)$").find(v.trim())?.let { m -> return m.groupValues[1].toLong() * 3600 + m.groupValues[2].toLong() * 60 + m.groupValues[3].toLong() }
            return Regex("(\\d+)([wdhms])").findAll(v).sumOf { m ->
                m.groupValues[1].toLong() * when (m.groupValues[2]) { "w" -> 604800L; "d" -> 86400L; "h" -> 3600L; "m" -> 60L; else -> 1L }
            }
        }
    }
}
