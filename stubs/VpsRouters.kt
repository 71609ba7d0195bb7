/*
 * Part of the cloud stand-in (CloudStub): the account's routers on the VPS and their remote access;
 * not part of the app. A router gets an enrollment command whose script (served as text) installs
 * on the router a WireGuard tunnel, a disabled SSTP fallback with their routes, a firewall rule and
 * a management user. The router's tunnel then reaches the VPS: a WireGuard handshake (a UDP
 * datagram with the tunnel's pre-shared key) or an SSTP connection (an HTTP request with the
 * router's tunnel credentials). From then on the VPS forwards its public ports (the redirections)
 * to the router's services at the address the tunnel came from; the API port goes to the router's
 * api-ssl when the app opens it with a TLS handshake, else to its plain API. [wireGuardBlocked]
 * drops the UDP datagrams, as a network that blocks WireGuard does.
 */
package stubs

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class VpsRouters(private val apiUrl: () -> String) {
    private class Rec(val id: Int, var owner: String, var name: String, var rosVersion: String, val externalKey: String?) {
        var token = ""
        val secret = hex(16)
        val mgmtPassword = hex(8)
        var status = "offline"
        var transport: String? = null
        @Volatile var routerHost: String? = null
        val internal = mutableMapOf("api" to 8728, "ssh" to 22, "winbox" to 8291, "web" to 80)
        var apiSsl = 8729
        val listeners = LinkedHashMap<String, ServerSocket>()
    }

    private val routers = ArrayList<Rec>()
    private var nextId = 1
    private val wg = DatagramSocket(0, InetAddress.getLoopbackAddress())

    /** Tests only: the router's network drops WireGuard (UDP) towards the VPS. */
    @Volatile var wireGuardBlocked = false

    init {
        Thread({
            val buf = ByteArray(512)
            while (!wg.isClosed) {
                val packet = DatagramPacket(buf, buf.size)
                runCatching { wg.receive(packet) }.getOrNull() ?: break
                if (wireGuardBlocked) continue
                val words = String(packet.data, 0, packet.length).split(' ')
                synchronized(this) { routers.firstOrNull { words.getOrNull(1) == it.secret } }
                    ?.let { up(it, "wireguard", packet.address.hostAddress, words.getOrNull(2)?.toIntOrNull(), words.getOrNull(3)?.toIntOrNull(), words.getOrNull(4)?.toIntOrNull()) }
            }
        }, "vps-wireguard").apply { isDaemon = true }.start()
    }

    fun stop() {
        wg.close()
        synchronized(this) { routers.flatMap { it.listeners.values }.forEach { runCatching { it.close() } } }
    }

    /** The script of an enrollment [token] ("/enroll/<token>/<v6|v7>", query failover=manual without scheduler), or null. */
    @Synchronized
    fun script(path: String, query: String?): String? {
        val (token, version) = path.removePrefix("/enroll/").split('/').takeIf { it.size == 2 } ?: return null
        val r = routers.firstOrNull { it.token == token && token.isNotEmpty() } ?: return null
        val vps = InetAddress.getLoopbackAddress().hostAddress
        val http = apiUrl().substringAfter("://").substringBefore('/')
        val failover = query.orEmpty().split('&').none { it == "failover=manual" }
        val tunnel = "10.99.0.${r.id + 1}"
        return buildString {
            appendLine("# obtelin : accès distant de « ${r.name} » (RouterOS $version)")
            if (version == "v7") {
                appendLine("/interface wireguard add name=wg-obtelin listen-port=13232 comment=obtelin-wg")
                appendLine("/ip address add address=$tunnel/24 interface=wg-obtelin comment=obtelin-wg")
                appendLine("/ip route add dst-address=10.99.0.0/24 gateway=wg-obtelin comment=jpc-route-wg")
            }
            appendLine("/interface sstp-client add name=jpc-sstp connect-to=$http user=${r.id} password=\"${r.secret}\" disabled=${if (version == "v7") "yes" else "no"} comment=obtelin-sstp")
            appendLine("/ip route add dst-address=10.99.0.0/24 gateway=jpc-sstp disabled=${if (version == "v7") "yes" else "no"} comment=jpc-route-sstp")
            appendLine("/ip firewall filter add chain=input src-address=10.99.0.0/24 action=accept comment=obtelin-vpn")
            appendLine("/user add name=obtelin-gestion group=full password=\"${r.mgmtPassword}\" comment=obtelin-gestion")
            if (failover) appendLine("/system scheduler add name=obtelin-bascule interval=1m comment=obtelin-bascule on-event=\"/interface sstp-client enable jpc-sstp\"")
            if (version == "v7") appendLine("/interface wireguard peers add interface=wg-obtelin endpoint-address=$vps endpoint-port=${wg.localPort} allowed-address=10.99.0.1/32 persistent-keepalive=25s preshared-key=\"${r.secret}\" comment=obtelin-vps")
            appendLine(":log info \"obtelin: installation terminee\"")
        }
    }

    /** An SSTP connection of the router [user] from [from]: the tunnel is up when its password matches. */
    fun sstp(query: String?, from: String): Int {
        val q = query.orEmpty().split('&').associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        val r = synchronized(this) { routers.firstOrNull { it.id.toString() == q["user"] && it.secret == q["password"] } } ?: return 401
        up(r, "sstp", from, q["ssh"]?.toIntOrNull(), q["api"]?.toIntOrNull(), q["api-ssl"]?.toIntOrNull())
        return 200
    }

    /** The router [id]'s owner and name, or null (sharing, transfers and roaming read it). */
    @Synchronized
    fun router(id: Int): Pair<String, String>? = routers.firstOrNull { it.id == id }?.let { it.owner to it.name }

    /** The account routers: id to (name, owner). */
    @Synchronized
    fun all(): Map<Int, Pair<String, String>> = routers.associate { it.id to (it.name to it.owner) }

    /** An accepted transfer: the router [id] now belongs to [email]. */
    @Synchronized
    fun giveTo(id: Int, email: String) { routers.firstOrNull { it.id == id }?.owner = email }

    /** The VPS API's router routes ("METHOD /path"); null for another route. */
    @Synchronized
    fun handle(route: String, email: String, str: (String) -> String): Pair<Int, JsonElement>? {
        val parts = route.substringAfter(' ').trim('/').split('/')
        val method = route.substringBefore(' ')
        val mine = routers.filter { it.owner == email }
        fun find() = mine.firstOrNull { it.id.toString() == parts.getOrNull(1) }
        return when {
            parts == listOf("routers") && method == "GET" -> 200 to buildJsonArray { mine.forEach { add(json(it)) } }
            parts == listOf("routers") && method == "POST" -> {
                if (str("name").isBlank()) return 400 to err("Nom requis")
                val r = Rec(nextId++, email, str("name"), str("rosVersion"), str("externalKey").ifBlank { null })
                listOf("api", "ssh", "winbox", "web").forEach { listen(r, it) }
                routers += r
                200 to buildJsonObject { put("router", json(r)); enrollment(r, str("rosVersion")).forEach { (k, v) -> put(k, v) } }
            }
            parts.firstOrNull() != "routers" && parts.take(2) != listOf("sharing", "routers") -> null
            (if (parts[0] == "sharing") mine.firstOrNull { it.id.toString() == parts.getOrNull(2) } else find()) == null ->
                404 to err("Routeur introuvable")
            parts.size == 2 && method == "GET" -> 200 to json(find()!!)
            parts.size == 2 && method == "DELETE" -> {
                val r = find()!!
                r.listeners.values.forEach { runCatching { it.close() } }
                routers -= r
                200 to buildJsonObject { put("ok", true) }
            }
            parts.getOrNull(2) == "enroll-token" && method == "POST" -> {
                val r = find()!!
                r.rosVersion = str("rosVersion").ifBlank { r.rosVersion }
                200 to JsonObject(enrollment(r, r.rosVersion))
            }
            parts.getOrNull(2) == "redirections" && method == "GET" -> {
                val r = find()!!
                200 to buildJsonObject {
                    put("redirections", buildJsonArray {
                        r.listeners.forEach { (service, socket) ->
                            add(buildJsonObject {
                                put("service", service); put("publicPort", socket.localPort); put("internalPort", r.internal.getValue(service))
                                put("proto", "tcp"); put("active", true)
                            })
                        }
                    })
                }
            }
            parts.getOrNull(3) == "credentials" && method == "GET" -> 200 to buildJsonObject {
                val r = mine.first { it.id.toString() == parts[2] }
                put("username", "obtelin-gestion"); put("password", r.mgmtPassword); put("access", "owner")
            }
            else -> null
        }
    }

    private fun enrollment(r: Rec, rosVersion: String): Map<String, JsonElement> {
        r.token = hex(12)
        val v = if (rosVersion.startsWith("6")) "v6" else "v7"
        return buildJsonObject {
            put("enrollCommand", "/tool fetch url=\"${apiUrl()}/enroll/${r.token}/$v\" dst-path=obtelin.rsc; /import file-name=obtelin.rsc")
            put("expiresInMinutes", 30)
        }
    }

    private fun json(r: Rec) = buildJsonObject {
        put("id", r.id); put("name", r.name); put("rosVersion", r.rosVersion); put("tunnelIp", "10.99.0.${r.id + 1}")
        put("status", r.status); r.transport?.let { put("activeTransport", it) }; r.externalKey?.let { put("externalKey", it) }
        put("access", "owner")
    }

    /** The router's tunnel came from [from]; its SSH, API and api-ssl listen on the given ports. */
    private fun up(r: Rec, transport: String, from: String, sshPort: Int?, apiPort: Int?, apiSslPort: Int?) = synchronized(this) {
        r.routerHost = from
        r.transport = transport
        r.status = "online"
        sshPort?.let { r.internal["ssh"] = it }
        apiPort?.let { r.internal["api"] = it }
        apiSslPort?.let { r.apiSsl = it }
    }

    /** A public port of the VPS for [service]: each connection goes on to the router's service once its tunnel is up. */
    private fun listen(r: Rec, service: String) {
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        r.listeners[service] = server
        Thread({
            while (!server.isClosed) {
                val client = runCatching { server.accept() }.getOrNull() ?: break
                Thread({ forward(r, service, client) }, "vps-forward-$service").apply { isDaemon = true }.start()
            }
        }, "vps-listen-$service").apply { isDaemon = true }.start()
    }

    /** Goes on to the router's [service]; on the API port, to api-ssl when the client's first byte opens a TLS handshake (0x16). */
    private fun forward(r: Rec, service: String, client: Socket) {
        val first = if (service == "api") runCatching { client.getInputStream().read() }.getOrDefault(-1) else null
        val port = if (first == 0x16) r.apiSsl else r.internal.getValue(service)
        val target = r.routerHost?.takeIf { first != -1 }?.let { runCatching { Socket(it, port) }.getOrNull() }
        if (target == null) { runCatching { client.close() }; return }
        first?.let { runCatching { target.getOutputStream().write(it) } }
        pipe(client, target); pipe(target, client)
    }

    private fun pipe(from: Socket, to: Socket) = Thread({
        runCatching { from.getInputStream().copyTo(to.getOutputStream()) }
        runCatching { from.close() }; runCatching { to.close() }
    }, "vps-forward").apply { isDaemon = true }.start()

    private fun err(message: String) = buildJsonObject { put("error", message) }

    private companion object {
        val random = SecureRandom()
        fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    }
}
