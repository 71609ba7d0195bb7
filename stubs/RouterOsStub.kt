/*
 * Stand-in for a MikroTik router (RouterOS API on 127.0.0.1) used by tests and the start command;
 * not part of the app. Speaks the API word protocol (length-prefixed words, empty word ends a
 * sentence, !re/!done/!trap/!fatal, .tag echoed, /login =name= =password=). Menus are in-memory
 * tables (print ?k=v =.proplist= =count-only=, add, set, remove, enable, disable by =.id= or
 * =numbers=) or one-row settings (print/set); resource, routerboard, license and clock are computed.
 * A menu that is not listed below is a table that starts empty, made on its first use.
 */
package stubs

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.ZoneId
import java.time.ZonedDateTime

class RouterOsStub(
    val user: String = "admin",
    val password: String = "",
    identity: String = "MikroTik",
    seed: Map<String, List<Map<String, String>>> = emptyMap(),
    val serialNumber: String = "HF0" + Integer.toHexString(identity.hashCode()).uppercase(),
    val version: String = "7.14.3 (stable)",
    val boardName: String = "hAP ac^2",
) {
    private val startedAt = System.currentTimeMillis()
    private var nextId = 1
    private val tables = HashMap<String, MutableList<MutableMap<String, String>>>()
    private val settings = HashMap<String, MutableMap<String, String>>()
    private var server: ServerSocket? = null
    private val clients = java.util.concurrent.ConcurrentHashMap.newKeySet<Socket>()
    private val network = RouterOsNetwork(tables, settings) { newRow(it) }

    val port: Int get() = server?.localPort ?: -1

    init {
        TABLES.forEach { tables[it] = ArrayList() }
        SETTINGS.forEach { settings[it] = LinkedHashMap() }
        settings.getValue("/system/identity")["name"] = identity
        settings.getValue("/system/clock").putAll(mapOf("time-zone-autodetect" to "true", "time-zone-name" to "UTC"))
        val defaults = mapOf(
            "/interface" to (1..5).map { mapOf("name" to "ether$it", "type" to "ether", "running" to "true") },
            "/ip/hotspot/user/profile" to listOf(mapOf("name" to "default", "shared-users" to "1", "default" to "true")),
            "/ip/hotspot/profile" to listOf(mapOf("name" to "default", "login-by" to "cookie,http-chap", "default" to "true")),
            "/ip/service" to listOf("telnet" to 23, "ftp" to 21, "www" to 80, "ssh" to 22, "www-ssl" to 443,
                "api" to 8728, "winbox" to 8291, "api-ssl" to 8729).map { (n, p) -> mapOf("name" to n, "port" to "$p", "address" to "") },
            "/user" to listOf(mapOf("name" to user, "group" to "full")),
        )
        (defaults + seed).forEach { (menu, rows) ->
            settings[menu]?.let { setting -> rows.forEach { setting.putAll(it) }; return@forEach }
            val table = tables.getOrPut(menu) { ArrayList() }
            table.clear()
            rows.forEach { table += newRow(it) }
        }
        network.start()
    }

    /** The loopback address it listens on (127.0.0.1 unless [start] was given another). */
    var host: String = "127.0.0.1"
        private set

    /** Starts listening on [address]:[port] (0 = any free port); any 127.x.y.z address is this machine. */
    fun start(port: Int = 0, address: String = "127.0.0.1"): RouterOsStub {
        val ss = ServerSocket(port, 50, InetAddress.getByName(address))
        host = address
        server = ss
        Thread({
            while (!ss.isClosed) {
                val socket = runCatching { ss.accept() }.getOrNull() ?: break
                clients += socket
                Thread({ serve(socket) }, "routeros-stub-conn").apply { isDaemon = true }.start()
            }
        }, "routeros-stub-accept").apply { isDaemon = true }.start()
        return this
    }

    fun stop() {
        runCatching { server?.close() }
        clients.forEach { runCatching { it.close() } }
    }

    /** Copy of a table's rows (a settings menu gives its one row), for tests. */
    fun rows(menu: String): List<Map<String, String>> = synchronized(this) {
        (tables[menu] ?: listOfNotNull(settings[menu])).map { LinkedHashMap(it) }
    }

    private fun newRow(fields: Map<String, String>): MutableMap<String, String> {
        val row = LinkedHashMap<String, String>()
        row[".id"] = "*" + Integer.toHexString(nextId++).uppercase()
        fields.forEach { (k, v) -> row[k] = norm(k, v) }
        row.putIfAbsent("disabled", "false")
        return row
    }

    private fun norm(key: String, value: String): String =
        if (key == "disabled") (if (value == "yes" || value == "true") "true" else "false") else value

    private fun serve(socket: Socket) {
        val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
        val out = BufferedOutputStream(socket.getOutputStream())
        var loggedIn = false
        try {
            while (true) {
                val words = readSentence(input)
                if (words.isEmpty()) continue
                val tag = words.firstOrNull { it.startsWith(".tag=") }
                val attrs = LinkedHashMap<String, String>()
                words.drop(1).filter { it.startsWith("=") }.map { it.substring(1) }
                    .forEach { attrs[it.substringBefore('=')] = it.substringAfter('=', "") }
                val queries = words.drop(1).filter { it.startsWith("?") }.map { it.substring(1) }
                val reply = Reply()
                val cmd = words[0]
                when {
                    cmd == "/login" ->
                        if (attrs["name"] == user && attrs["password"] == password) loggedIn = true
                        else reply.trap("invalid user name or password")
                    cmd == "/quit" -> {
                        write(out, listOf("!fatal", "session terminated on request"), tag); out.flush(); return
                    }
                    !loggedIn -> reply.trap("not logged in")
                    else -> synchronized(this) { execute(cmd, attrs, queries, reply) }
                }
                reply.sentences.forEach { write(out, it, tag) }
                write(out, listOf("!done") + reply.done, tag)
                out.flush()
            }
        } catch (_: java.io.IOException) {
        } finally {
            clients -= socket
            runCatching { socket.close() }
        }
    }

    private class Reply {
        val sentences = ArrayList<List<String>>()
        val done = ArrayList<String>()
        fun row(row: Map<String, String>) { sentences += listOf("!re") + row.map { (k, v) -> "=$k=$v" } }
        fun trap(message: String) { sentences += listOf("!trap", "=message=$message") }
    }

    private fun execute(cmd: String, attrs: Map<String, String>, queries: List<String>, reply: Reply) {
        val menu = cmd.substringBeforeLast('/')
        val verb = cmd.substringAfterLast('/')
        val setting = settings[menu]
        val table = tables[menu] ?: if (setting == null && verb in TABLE_VERBS) tables.getOrPut(menu) { ArrayList() } else null
        val computed = try {
            network.run(cmd, attrs)
        } catch (e: IllegalStateException) {
            reply.trap(e.message.orEmpty())
            return
        }
        if (computed != null) return computed.forEach { reply.row(it) }
        when {
            cmd == "/system/resource/print" -> print(listOf(resource()), attrs, queries, reply)
            cmd == "/system/routerboard/print" -> print(listOf(mapOf("routerboard" to "true", "model" to boardName,
                "serial-number" to serialNumber, "current-firmware" to version.substringBefore(' '))), attrs, queries, reply)
            cmd == "/system/license/print" -> print(listOf(mapOf("software-id" to serialNumber.takeLast(8),
                "system-id" to serialNumber, "nlevel" to "4", "features" to "")), attrs, queries, reply)
            cmd == "/system/clock/print" -> print(listOf(clock()), attrs, queries, reply)
            cmd == "/system/reboot" -> Unit
            setting != null && verb == "print" -> print(listOf(setting), attrs, queries, reply)
            setting != null && verb == "set" -> attrs.forEach { (k, v) -> setting[k] = norm(k, v) }
            table == null -> reply.trap("no such command")
            verb == "print" -> print(table, attrs, queries, reply)
            verb == "add" -> {
                val name = attrs["name"]
                if (name != null && table.any { it["name"] == name }) {
                    reply.trap("failure: already have item with this name")
                    return
                }
                val row = newRow(attrs - "place-before")
                val before = attrs["place-before"]?.let { id -> table.indexOfFirst { it[".id"] == id } } ?: -1
                if (before >= 0) table.add(before, row) else table += row
                reply.done += "=ret=${row[".id"]}"
            }
            verb == "set" -> find(table, attrs, reply)?.forEach { row ->
                attrs.filterKeys { it != ".id" && it != "numbers" }.forEach { (k, v) -> row[k] = norm(k, v) }
            }
            verb == "remove" -> find(table, attrs, reply)?.let { gone -> table.removeAll { r -> gone.any { it === r } } }
            verb == "enable" || verb == "disable" -> find(table, attrs, reply)?.forEach {
                it["disabled"] = (verb == "disable").toString()
            }
            else -> reply.trap("no such command")
        }
        if (verb != "print") network.afterWrite(menu)
    }

    /** Rows named by =.id= or =numbers= (ids or names, comma separated); traps when one is missing. */
    private fun find(table: List<MutableMap<String, String>>, attrs: Map<String, String>, reply: Reply): List<MutableMap<String, String>>? {
        val keys = (attrs[".id"] ?: attrs["numbers"]).orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        val found = keys.mapNotNull { k -> table.firstOrNull { it[".id"] == k || it["name"] == k } }
        if (keys.isNotEmpty() && found.size == keys.size) return found
        reply.trap("no such item")
        return null
    }

    private fun print(rows: List<Map<String, String>>, attrs: Map<String, String>, queries: List<String>, reply: Reply) {
        val matching = rows.filter { row ->
            queries.all { q ->
                when {
                    q.startsWith("-") -> !row.containsKey(q.substring(1))
                    q.contains('=') -> row[q.substringBefore('=')] == q.substringAfter('=')
                    else -> row.containsKey(q)
                }
            }
        }
        if (attrs.containsKey("count-only")) {
            reply.done += "=ret=${matching.size}"
            return
        }
        val props = attrs[".proplist"]?.split(',')?.map { it.trim() }?.toSet()
        matching.forEach { row -> reply.row(if (props == null) row else row.filterKeys { it in props }) }
    }

    private fun resource(): Map<String, String> {
        var s = (System.currentTimeMillis() - startedAt) / 1000
        val uptime = StringBuilder()
        for ((u, n) in listOf("w" to 604800L, "d" to 86400L, "h" to 3600L, "m" to 60L, "s" to 1L)) {
            if (s >= n || u == "s") uptime.append(s / n).append(u).also { s %= n }
        }
        val total = 268435456L
        val load = java.lang.management.ManagementFactory.getOperatingSystemMXBean().systemLoadAverage
        val cpus = Runtime.getRuntime().availableProcessors()
        return linkedMapOf(
            "uptime" to uptime.toString(), "version" to version, "cpu" to "ARMv7", "cpu-count" to "$cpus",
            "cpu-load" to "${(load.coerceAtLeast(0.0) * 100 / cpus).toInt().coerceIn(0, 100)}",
            "free-memory" to "${total - 40_000_000L - tables.values.sumOf { it.size } * 1024L}", "total-memory" to "$total",
            "free-hdd-space" to "${16_777_216L - tables.getValue("/file").sumOf { it["size"]?.toLongOrNull() ?: 0L }}",
            "total-hdd-space" to "16777216", "architecture-name" to "arm", "board-name" to boardName, "platform" to "MikroTik",
        )
    }

    private fun clock(): Map<String, String> {
        val c = settings.getValue("/system/clock")
        val zone = runCatching { ZoneId.of(c["time-zone-name"] ?: "UTC") }.getOrDefault(ZoneId.of("UTC"))
        val now = ZonedDateTime.now(zone)
        return c + mapOf("time" to "%tT".format(now), "date" to now.toLocalDate().toString(),
            "gmt-offset" to now.offset.id.replace("Z", "+00:00"))
    }

    private fun write(out: OutputStream, words: List<String>, tag: String?) {
        (if (tag != null) words + tag else words).forEach { w ->
            val bytes = w.encodeToByteArray()
            out.write(encodeLength(bytes.size))
            out.write(bytes)
        }
        out.write(0)
    }

    private fun readSentence(input: DataInputStream): List<String> {
        val words = ArrayList<String>()
        while (true) {
            val length = readLength(input)
            if (length == 0) return words
            words += ByteArray(length).also { input.readFully(it) }.decodeToString()
        }
    }

    private fun readLength(input: DataInputStream): Int {
        val c = input.readUnsignedByte()
        fun b() = input.readUnsignedByte()
        return when {
            (c and 0x80) == 0 -> c
            (c and 0xC0) == 0x80 -> ((c and 0x3F) shl 8) or b()
            (c and 0xE0) == 0xC0 -> ((c and 0x1F) shl 16) or (b() shl 8) or b()
            (c and 0xF0) == 0xE0 -> ((c and 0x0F) shl 24) or (b() shl 16) or (b() shl 8) or b()
            else -> (b() shl 24) or (b() shl 16) or (b() shl 8) or b()
        }
    }

    private fun encodeLength(n: Int): ByteArray = when {
        n < 0x80 -> byteArrayOf(n.toByte())
        n < 0x4000 -> byteArrayOf(((n shr 8) or 0x80).toByte(), n.toByte())
        n < 0x200000 -> byteArrayOf(((n shr 16) or 0xC0).toByte(), (n shr 8).toByte(), n.toByte())
        n < 0x10000000 -> byteArrayOf(((n shr 24) or 0xE0).toByte(), (n shr 16).toByte(), (n shr 8).toByte(), n.toByte())
        else -> byteArrayOf(0xF0.toByte(), (n shr 24).toByte(), (n shr 16).toByte(), (n shr 8).toByte(), n.toByte())
    }

    companion object {
        /** Table menus (rows with .id) the app uses, grouped by parent menu. */
        val TABLES = """
            /interface/: ,bridge,bridge/port,ethernet,list,list/member,pppoe-client,pppoe-server/server,sstp-client,wifi,
              wifi/configuration,wifi/provisioning,wifi/registration-table,wifi/capsman/remote-cap,wireguard,wireguard/peers,
              wireless,wireless/access-list,wireless/security-profiles,wireless/registration-table
            /caps-man/: configuration,provisioning,registration-table,remote-cap
            /ip/: address,arp,dhcp-client,dhcp-server,dhcp-server/lease,dhcp-server/network,dns/cache,dns/static,firewall/address-list,
              firewall/filter,firewall/mangle,firewall/nat,hotspot,hotspot/active,hotspot/host,hotspot/profile,hotspot/user,
              hotspot/user/profile,hotspot/walled-garden,hotspot/ip-binding,neighbor,pool,route,service
            /: log,ppp/active,ppp/profile,ppp/secret,queue/simple,queue/tree,queue/type,radius,routing/table,system/scheduler,
              system/script,file,user,user/group,tool/user-manager/user
            /user-manager/: limitation,profile,profile-limitation,router,user,user-profile
        """.let(::menus)

        private val TABLE_VERBS = setOf("print", "add", "set", "remove", "enable", "disable")

        /** Settings menus: one row without .id, print and set. */
        val SETTINGS = """
            /system/: identity,clock,ntp/client,device-mode
            /ip/: dns,cloud,socks,neighbor/discovery-settings
            /: interface/bridge/settings,interface/l2tp-server/server,interface/wifi/capsman,caps-man/manager,tool/mac-server,
              tool/mac-server/mac-winbox,tool/bandwidth-server,user-manager
        """.let(::menus)

        private fun menus(text: String): List<String> = text.trimIndent().split(Regex("\\n(?=/)")).flatMap { group ->
            val parent = group.substringBefore(": ")
            group.substringAfter(": ").split(',').map { it.trim() }.filter { it.isNotEmpty() || parent != "/" }
                .map { (parent + it).trimEnd('/') }
        }

        /** Manual use: `RouterOsStub [port] [user] [password] [identity]`. */
        @JvmStatic
        fun main(args: Array<String>) {
            val stub = RouterOsStub(args.getOrElse(1) { "admin" }, args.getOrElse(2) { "" }, args.getOrElse(3) { "MikroTik" })
                .start(args.getOrNull(0)?.toInt() ?: 8728)
            println("RouterOS API stand-in on 127.0.0.1:${stub.port} (user ${stub.user})")
            Thread.currentThread().join()
        }
    }
}
