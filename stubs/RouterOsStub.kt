/*
 * Stand-in for a MikroTik router (RouterOS API on 127.0.0.1) used by tests and the start command;
 * not part of the app. Speaks the API word protocol (length-prefixed words, empty word ends a
 * sentence, !re/!done/!trap/!fatal, .tag echoed, /login =name= =password=). Menus are in-memory
 * tables (print ?k=v =.proplist= =count-only=, add, set, remove, enable, disable by =.id= or
 * =numbers=) or one-row settings (print/set); resource, routerboard, license and clock are computed;
 * /ping answers when an enabled address network or route covers the target; the modem, names, fetch
 * and other tools are computed by RouterNetwork ([network]); interfaces that follow the bridges, cables
 * and disabled flags, and the network screens' actions, by RouterOsNetwork ([lan]).
 * A menu that is not listed below is a table that starts empty, made on its first use.
 * The /file table lists the router's files (a temporary folder), which RouterSshServer serves over
 * SSH/SFTP on the same address ([sshPort]); its console commands run on these tables ([call]).
 * /interface also lists the tunnel interfaces. The API is also served over TLS (api-ssl,
 * [apiSslPort], a certificate made with the JDK's keytool). An enabled WireGuard peer or SSTP
 * client connects to its server: a UDP datagram with the peer's pre-shared key, or an SSTP request
 * with the client's user and password, each naming the router's SSH, API and api-ssl ports.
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
    version: String = "7.14.3 (stable)",
    val boardName: String = "hAP ac^2",
) {
    private val startedAt = System.currentTimeMillis()
    private var nextId = 1
    private val tables = HashMap<String, MutableList<MutableMap<String, String>>>()
    private val settings = HashMap<String, MutableMap<String, String>>()
    private var server: ServerSocket? = null
    private var tlsServer: ServerSocket? = null
    private val clients = java.util.concurrent.ConcurrentHashMap.newKeySet<Socket>()
    private val lan = RouterOsNetwork(tables, settings) { newRow(it) }

    val port: Int get() = server?.localPort ?: -1

    /** The router's files (its /file table lists them); SSH/SFTP serves them (RouterSshServer). */
    val files: java.nio.file.Path = java.nio.file.Files.createTempDirectory("routeros-files")
    private val ssh = RouterSshServer(this, files)

    /** Hosts of the router's LAN that this machine serves: "ip:port" to the local port (127.0.0.1) where each listens; SSH forwards reach them. */
    val lanHosts = java.util.concurrent.ConcurrentHashMap<String, Int>()

    /** RouterOS as installed ("7.14.3 (stable)"); /system/package/update/install changes it. */
    @Volatile var version: String = version
        private set
    /** What the update server offers on each channel (what check-for-updates finds), by channel. */
    val releases = linkedMapOf("long-term" to "6.49.18", "stable" to "7.16.2", "testing" to "7.17rc3", "development" to "7.18beta2", "upgrade" to "7.12.1")
    /** /system/package/update: channel, latest-version and status (installed-version is computed). */
    private val update = linkedMapOf("channel" to version.substringAfter('(', "stable").trimEnd(')'), "latest-version" to "", "status" to "")
    private var firmware = version.substringBefore(' ')
    private var firmwarePending = false
    /** A fixed CPU load (percent) for /system/resource; null reports the host's own load. */
    @Volatile var cpuLoad: Int? = null

    /** The API over TLS (api-ssl) on [host]. */
    val apiSslPort: Int get() = tlsServer?.localPort ?: -1

    /** The SSH/SFTP port on [host], for the router's saved sshPort. */
    val sshPort: Int get() = ssh.port

    /** The modem, the Internet line and the tools computed from the tables (RouterNetwork). */
    val network = RouterNetwork(tables, settings, ::newRow, { ssh }, files)

    init {
        TABLES.forEach { tables[it] = ArrayList() }
        SETTINGS.forEach { settings[it] = LinkedHashMap() }
        settings["/system/package/update"] = update
        settings.getValue("/system/identity")["name"] = identity
        settings.getValue("/system/clock").putAll(mapOf("time-zone-autodetect" to "true", "time-zone-name" to "UTC"))
        val defaults = mapOf(
            "/interface" to (1..5).map { mapOf("name" to "ether$it", "type" to "ether", "running" to "true") },
            "/ip/hotspot/user/profile" to listOf(mapOf("name" to "default", "shared-users" to "1", "default" to "true")),
            "/ip/hotspot/profile" to listOf(mapOf("name" to "default", "login-by" to "cookie,http-chap", "default" to "true")),
            "/ip/service" to listOf("telnet" to 23, "ftp" to 21, "www" to 80, "ssh" to 22, "www-ssl" to 443,
                "api" to 8728, "winbox" to 8291, "api-ssl" to 8729).map { (n, p) -> mapOf("name" to n, "port" to "$p", "address" to "") },
            "/user" to listOf(mapOf("name" to user, "group" to "full")),
            "/user/group" to listOf(
                "full" to "local,telnet,ssh,ftp,reboot,read,write,policy,test,winbox,password,web,sniff,sensitive,api,romon,rest-api",
                "read" to "local,telnet,ssh,reboot,read,test,winbox,password,web,sniff,sensitive,api,romon,rest-api,!ftp,!write,!policy",
                "write" to "local,telnet,ssh,reboot,read,write,test,winbox,password,web,sniff,sensitive,api,romon,rest-api,!ftp,!policy",
            ).map { (n, p) -> mapOf("name" to n, "policy" to p) },
        )
        (defaults + seed).forEach { (menu, rows) ->
            settings[menu]?.let { setting -> rows.forEach { setting.putAll(it) }; return@forEach }
            val table = tables.getOrPut(menu) { ArrayList() }
            table.clear()
            rows.forEach { table += newRow(it) }
        }
        network.seed()
        lan.start()
    }

    /** The loopback address it listens on (127.0.0.1 unless [start] was given another). */
    var host: String = "127.0.0.1"
        private set

    /** Starts listening on [address]:[port] (0 = any free port); any 127.x.y.z address is this machine. */
    fun start(port: Int = 0, address: String = "127.0.0.1"): RouterOsStub {
        val ss = ServerSocket(port, 50, InetAddress.getByName(address))
        host = address
        server = ss
        ssh.start(address)
        Thread({
            while (!ss.isClosed) { Thread.sleep(1000); network.tick(System.currentTimeMillis(), this) }
        }, "routeros-stub-scheduler").apply { isDaemon = true }.start()
        val tls = javax.net.ssl.SSLContext.getInstance("TLS").apply {
            init(javax.net.ssl.KeyManagerFactory.getInstance("PKIX").apply { init(TLS_KEYS, TLS_PASS) }.keyManagers, null, null)
        }.serverSocketFactory.createServerSocket(if (port == 8728) 8729 else 0, 50, InetAddress.getByName(address))
        tlsServer = tls
        listOf(ss, tls).forEach { listener ->
            Thread({
                while (!listener.isClosed) {
                    val socket = runCatching { listener.accept() }.getOrNull() ?: break
                    clients += socket
                    Thread({ serve(socket) }, "routeros-stub-conn").apply { isDaemon = true }.start()
                }
            }, "routeros-stub-accept").apply { isDaemon = true }.start()
        }
        return this
    }

    fun stop() {
        runCatching { server?.close() }
        runCatching { tlsServer?.close() }
        clients.forEach { runCatching { it.close() } }
        ssh.stop()
        files.toFile().deleteRecursively()
    }

    /** Runs one API command on the tables (the SSH console's way in): the rows printed; a trap throws. */
    fun call(cmd: String, attrs: Map<String, String> = emptyMap(), queries: List<String> = emptyList()): List<Map<String, String>> {
        val reply = Reply()
        synchronized(this) { execute(cmd, attrs, queries, reply) }
        reply.sentences.firstOrNull { it[0] == "!trap" }?.let { error(it[1].substringAfter("=message=")) }
        return reply.sentences.map { words -> words.drop(1).associate { it.substring(1).substringBefore('=') to it.substring(1).substringAfter('=') } }
    }

    /** The configuration as the console's `/export` prints it: each table that has rows, as its menu and one `add` line per row. */
    fun exportScript(): String = synchronized(this) {
        buildString {
            append("# RouterOS $version\n")
            tables.filterKeys { it != "/file" }.toSortedMap().forEach { (menu, rows) ->
                if (rows.isEmpty()) return@forEach
                append(menu).append('\n')
                rows.forEach { row ->
                    append("add ").append(row.filterKeys { it != ".id" }.entries
                        .joinToString(" ") { (k, v) -> if (v.contains(' ') || v.isEmpty()) "$k=\"$v\"" else "$k=$v" }).append('\n')
                }
            }
        }
    }

    /** Copy of a table's rows (a settings menu gives its one row), for tests. */
    fun rows(menu: String): List<Map<String, String>> = synchronized(this) {
        if (menu == "/file") RouterSshServer.syncFiles(files, tables.getValue(menu), null, ::newRow)
        (tables[menu] ?: listOfNotNull(settings[menu])).map { LinkedHashMap(it) }
    }

    private fun newRow(fields: Map<String, String>): MutableMap<String, String> {
        val row = LinkedHashMap<String, String>()
        row[".id"] = "*" + Integer.toHexString(nextId++).uppercase()
        fields.forEach { (k, v) -> row[k] = norm(k, v) }
        row.putIfAbsent("disabled", "false")
        return row
    }

    /** Yes/no switches read back as true/false, as the API prints them. */
    private fun norm(key: String, value: String): String =
        if (key in SWITCHES) (if (value == "yes" || value == "true") "true" else "false") else value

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
        try { if (!network.run(cmd, attrs, reply::row, reply::trap)) executeTables(cmd, attrs, queries, reply) } finally { network.sync() }
    }

    private fun executeTables(cmd: String, attrs: Map<String, String>, queries: List<String>, reply: Reply) {
        val menu = cmd.substringBeforeLast('/')
        val verb = cmd.substringAfterLast('/')
        val setting = settings[menu]
        val table = tables[menu] ?: if (setting == null && verb in TABLE_VERBS) tables.getOrPut(menu) { ArrayList() } else null
        if (menu == "/file" && table != null) {
            RouterSshServer.syncFiles(files, table, null, ::newRow)
            val before = table.mapNotNull { it["name"] }.toSet()
            try { execute(cmd, attrs, queries, reply, table) } finally { RouterSshServer.syncFiles(files, table, before, ::newRow) }
            return
        }
        execute(cmd, attrs, queries, reply, table)
    }

    private fun execute(cmd: String, attrs: Map<String, String>, queries: List<String>, reply: Reply, table: MutableList<MutableMap<String, String>>?) {
        val menu = cmd.substringBeforeLast('/')
        val verb = cmd.substringAfterLast('/')
        val setting = settings[menu]
        val computed = try {
            lan.run(cmd, attrs)
        } catch (e: IllegalStateException) {
            reply.trap(e.message.orEmpty())
            return
        }
        if (computed != null) return computed.forEach { reply.row(it) }
        when {
            cmd == "/system/resource/print" -> print(listOf(resource()), attrs, queries, reply)
            cmd == "/system/routerboard/print" -> print(listOf(mapOf("routerboard" to "true", "model" to boardName,
                "serial-number" to serialNumber, "current-firmware" to firmware, "upgrade-firmware" to version.substringBefore(' '))), attrs, queries, reply)
            cmd.startsWith("/system/package/update/") -> packageUpdate(verb, attrs, queries, reply)
            cmd == "/system/package/print" -> print(listOf(mapOf("name" to "routeros", "version" to version.substringBefore(' '),
                "disabled" to "false", "scheduled" to if (update["status"]!!.startsWith("Downloaded")) "scheduled for upgrade" else "")), attrs, queries, reply)
            cmd == "/system/routerboard/upgrade" -> firmwarePending = true
            cmd == "/system/license/print" -> print(listOf(mapOf("software-id" to serialNumber.takeLast(8),
                "system-id" to serialNumber, "nlevel" to "4", "features" to "")), attrs, queries, reply)
            cmd == "/system/clock/print" -> print(listOf(clock()), attrs, queries, reply)
            cmd == "/system/reboot" -> if (firmwarePending) { firmware = version.substringBefore(' '); firmwarePending = false }
            // The backup file holds the configuration as /export prints it.
            cmd == "/system/backup/save" -> java.nio.file.Files.write(files.resolve("${attrs["name"] ?: "backup"}.backup"), exportScript().toByteArray())
            cmd == "/ping" -> ping(attrs["address"].orEmpty(), attrs["count"]?.toIntOrNull() ?: 4, reply)
            cmd == "/interface/print" -> print(table.orEmpty() + TUNNELS.flatMap { (menu, type) -> tables[menu].orEmpty().map { it + ("type" to type) } }, attrs, queries, reply)
            setting != null && verb == "print" -> print(listOf(setting), attrs, queries, reply)
            setting != null && verb == "set" -> {
                attrs.forEach { (k, v) -> setting[k] = norm(k, v) }
                // The cloud service names a router that turns DDNS on after its serial number.
                if (menu == "/ip/cloud" && setting["ddns-enabled"] == "true") setting.putIfAbsent("dns-name", "${serialNumber.lowercase()}.sn.mynetname.net")
            }
            table == null -> reply.trap("no such command")
            verb == "print" -> print(table, attrs, queries, reply)
            verb == "add" -> {
                val name = attrs["name"]
                if (name != null && table.any { it["name"] == name }) {
                    reply.trap("failure: already have item with this name")
                    return
                }
                val row = newRow(attrs - "place-before")
                if (menu == "/interface/wireguard" && "private-key" !in row) row += wireGuardKeys()
                val before = attrs["place-before"]?.let { id -> table.indexOfFirst { it[".id"] == id } } ?: -1
                if (before >= 0) table.add(before, row) else table += row
                reply.done += "=ret=${row[".id"]}"
                connectTunnel(menu, row)
            }
            verb == "set" -> find(table, attrs, reply)?.forEach { row ->
                attrs.filterKeys { it != ".id" && it != "numbers" }.forEach { (k, v) -> row[k] = norm(k, v) }
                connectTunnel(menu, row)
            }
            verb == "remove" -> find(table, attrs, reply)?.let { gone -> table.removeAll { r -> gone.any { it === r } } }
            verb == "enable" || verb == "disable" -> find(table, attrs, reply)?.forEach {
                it["disabled"] = (verb == "disable").toString()
                connectTunnel(menu, it)
            }
            else -> reply.trap("no such command")
        }
        if (verb != "print") lan.afterWrite(menu)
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

    /** Echo replies when an enabled address network or route (e.g. a default route) covers [target]; timeouts otherwise. */
    private fun ping(target: String, count: Int, reply: Reply) {
        fun bits(ip: String) = ip.split('.').mapNotNull { it.toIntOrNull() }.takeIf { it.size == 4 }?.fold(0L) { a, b -> a * 256 + b }
        fun covers(cidr: String): Boolean {
            val net = bits(cidr.substringBefore('/')) ?: return false
            val len = cidr.substringAfter('/', "32").toIntOrNull() ?: 32
            val mask = if (len == 0) 0L else (0xFFFFFFFFL shl (32 - len)) and 0xFFFFFFFFL
            return (bits(target) ?: return false) and mask == net and mask
        }
        val up = tables["/ip/address"].orEmpty().any { it["disabled"] != "true" && covers(it["address"].orEmpty()) } ||
            tables["/ip/route"].orEmpty().any { it["disabled"] != "true" && covers(it["dst-address"].orEmpty()) }
        for (seq in 0 until count) reply.row(linkedMapOf("seq" to "$seq", "host" to target, "sent" to "${seq + 1}",
            "received" to if (up) "${seq + 1}" else "0") + if (up) mapOf("time" to "${12 + seq}ms", "ttl" to "57") else mapOf("status" to "timeout"))
    }

    /** An enabled WireGuard peer or SSTP client of [menu] connects to its server, in the background. */
    private fun connectTunnel(menu: String, row: Map<String, String>) {
        if (row["disabled"] == "true" || menu !in setOf("/interface/wireguard/peers", "/interface/sstp-client")) return
        val wg = tables["/interface/wireguard"].orEmpty().firstOrNull { it["name"] == row["interface"] }
        if (menu.endsWith("peers") && (wg == null || wg["disabled"] == "true" || row["endpoint-address"] == null)) return
        val r = HashMap(row)
        Thread({
            runCatching {
                if (menu.endsWith("peers")) {
                    val data = "wg ${r["preshared-key"]} $sshPort $port $apiSslPort".toByteArray()
                    java.net.DatagramSocket(java.net.InetSocketAddress(host, 0)).use {
                        it.send(java.net.DatagramPacket(data, data.size, InetAddress.getByName(r["endpoint-address"]), r["endpoint-port"]!!.toInt()))
                    }
                } else {
                    val server = r["connect-to"].orEmpty()
                    Socket().use { s ->
                        s.bind(java.net.InetSocketAddress(host, 0))
                        s.connect(java.net.InetSocketAddress(server.substringBefore(':'), server.substringAfter(':', "443").toInt()), 3_000)
                        s.getOutputStream().write(("SSTP_DUPLEX_POST /sra_BA195980-CD49-458b-9E23-C84EE0ADCD75/?user=${r["user"]}&password=${r["password"]}" +
                            "&ssh=$sshPort&api=$port&api-ssl=$apiSslPort HTTP/1.1\r\nHost: $server\r\nContent-Length: 0\r\n\r\n").toByteArray())
                        s.getInputStream().read()
                    }
                }
            }
        }, "routeros-tunnel").apply { isDaemon = true }.start()
    }

    /** A new WireGuard interface's key pair (X25519, base64), as RouterOS makes one. */
    private fun wireGuardKeys(): Map<String, String> {
        val pair = java.security.KeyPairGenerator.getInstance("X25519").generateKeyPair()
        fun raw(encoded: ByteArray) = java.util.Base64.getEncoder().encodeToString(encoded.copyOfRange(encoded.size - 32, encoded.size))
        return mapOf("private-key" to raw(pair.private.encoded), "public-key" to raw(pair.public.encoded))
    }

    /**
     * /system/package/update: set channel (one the server knows); check-for-updates takes the
     * channel's release as latest-version; download puts its package in /file; install (downloading
     * first when needed) makes it the installed version and removes the package file.
     */
    private fun packageUpdate(verb: String, attrs: Map<String, String>, queries: List<String>, reply: Reply) {
        val installed = version.substringBefore(' ')
        val latest = update.getValue("latest-version")
        val npk = files.resolve("routeros-$latest-arm.npk")
        fun parts(v: String) = Regex("\\d+").findAll(v.substringBefore(' ')).map { it.value.toInt() }.toList()
        fun newer(v: String): Boolean {
            val (a, b) = parts(v) to parts(installed)
            for (i in 0 until maxOf(a.size, b.size)) (a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }).let { if (it != 0) return it > 0 }
            return false
        }
        fun download(): Boolean {
            if (!newer(latest)) return false.also { reply.trap("no newer version to download (check for updates first)") }
            java.nio.file.Files.write(npk, ByteArray(12 * 1024 * 1024 / 10) { (it % 251).toByte() })
            update["status"] = "Downloaded, please reboot router to upgrade it"
            return true
        }
        when (verb) {
            "print" -> print(listOf(update + ("installed-version" to installed)), attrs, queries, reply)
            "set" -> attrs["channel"]?.let { ch ->
                if (ch !in releases) return reply.trap("input does not match any value of channel")
                update["channel"] = ch
                update["latest-version"] = ""
                update["status"] = ""
            }
            "check-for-updates" -> {
                val found = releases[update["channel"]].orEmpty()
                update["latest-version"] = found
                update["status"] = if (newer(found)) "New version is available" else "System is already up to date"
            }
            "download" -> download()
            "install" -> if (java.nio.file.Files.exists(npk) || download()) {
                version = "$latest (${update["channel"]})"
                java.nio.file.Files.deleteIfExists(npk)
                update["status"] = "System is already up to date"
            }
            else -> reply.trap("no such command")
        }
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
            "cpu-load" to "${cpuLoad ?: (load.coerceAtLeast(0.0) * 100 / cpus).toInt().coerceIn(0, 100)}",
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
        /** Tunnel interface menus that /interface also lists, with their type. */
        private val TUNNELS = listOf("/interface/wireguard" to "wg", "/interface/sstp-client" to "sstp-out", "/interface/ovpn-client" to "ovpn-out")

        private const val TLS_PASS_TEXT = "routeros-stand-in"
        private val TLS_PASS = TLS_PASS_TEXT.toCharArray()

        /** One self-signed key and certificate for every stand-in's api-ssl, made once with the JDK's keytool. */
        private val TLS_KEYS: java.security.KeyStore by lazy {
            val file = java.io.File.createTempFile("routeros-api-ssl", ".p12").apply { delete(); deleteOnExit() }
            ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "router", "-keyalg", "EC",
                "-groupname", "secp256r1", "-dname", "CN=MikroTik", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", file.path, "-storepass", TLS_PASS_TEXT, "-keypass", TLS_PASS_TEXT)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor()
            java.security.KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, TLS_PASS) } }
        }

        private val SWITCHES = setOf("disabled", "enabled", "ddns-enabled", "allow-remote-requests", "use-radius")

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
