/*
 * Part of the cloud stand-in (CloudStub): the LAN devices that an account publishes behind its
 * routers on the VPS; not part of the app. Each router keeps its list of devices (name, address,
 * port, scheme) and each gets a public port of the VPS and its address; the account may publish as
 * many devices as its plan allows (none without a plan). The stand-in records the public addresses
 * and does not forward them, and it does not discover devices itself (that route is not served).
 */
package stubs

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class VpsDevices {
    private class Device(val id: Int, val routerId: Int, val name: String, val ip: String, val port: Int, val scheme: String, val publicPort: Int)

    private val devices = ArrayList<Device>()
    private var nextId = 1
    private var nextPort = 20001

    /** The devices published behind [routerId]: id to (name, ip, port, scheme). */
    @Synchronized
    fun of(routerId: Int): Map<Int, List<Any>> = devices.filter { it.routerId == routerId }.associate { it.id to listOf(it.name, it.ip, it.port, it.scheme) }

    /**
     * The routes "METHOD /routers/<id>/devices[/<device>]" of a router of the account (the caller
     * has checked it); [planCode] is the account's paid plan, if any. Null for another route.
     */
    @Synchronized
    fun handle(route: String, planCode: String?, str: (String) -> String, num: (String) -> Int?): Pair<Int, JsonElement>? {
        val parts = route.substringAfter(' ').trim('/').split('/')
        val method = route.substringBefore(' ')
        if (parts.size !in 3..4 || parts[0] != "routers" || parts[2] != "devices") return null
        val routerId = parts[1].toIntOrNull() ?: return null
        val mine = devices.filter { it.routerId == routerId }
        val max = QUOTA[planCode] ?: 0
        fun quota() = buildJsonObject { put("used", devices.count { it.routerId == routerId }); put("max", max) }
        return when {
            parts.size == 3 && method == "GET" -> 200 to buildJsonObject {
                put("devices", buildJsonArray { mine.forEach { add(json(it)) } }); put("quota", quota())
            }
            parts.size == 3 && method == "POST" -> {
                val ip = str("ip").trim()
                val port = num("port") ?: 0
                when {
                    str("name").isBlank() || !IPV4.matches(ip) || port !in 1..65535 -> 400 to err("Nom, adresse ou port invalide")
                    str("scheme") !in setOf("http", "https", "tcp") -> 400 to err("Protocole invalide")
                    mine.size >= max -> 403 to err("Quota d'équipements atteint ($max)")
                    mine.any { it.ip == ip && it.port == port } -> 409 to err("Équipement déjà publié")
                    else -> {
                        val d = Device(nextId++, routerId, str("name").trim(), ip, port, str("scheme"), nextPort++)
                        devices += d
                        200 to buildJsonObject { put("device", json(d)); put("quota", quota()) }
                    }
                }
            }
            parts.size == 4 && method == "DELETE" ->
                if (devices.removeAll { it.routerId == routerId && it.id.toString() == parts[3] }) 200 to buildJsonObject { put("ok", true) }
                else 404 to err("Équipement introuvable")
            else -> null
        }
    }

    private fun json(d: Device) = buildJsonObject {
        val host = "127.0.0.1"
        val url = if (d.scheme == "tcp") "$host:${d.publicPort}" else "${d.scheme}://$host:${d.publicPort}"
        put("id", d.id); put("name", d.name); put("ip", d.ip); put("port", d.port); put("scheme", d.scheme)
        put("publicPort", d.publicPort); put("url", url); put("host", host)
        if (d.scheme == "http") put("httpUrl", url)
        if (d.scheme == "https") put("httpsUrl", url)
    }

    private fun err(message: String) = buildJsonObject { put("error", message) }

    private companion object {
        val QUOTA = mapOf("starter" to 3, "pro" to 10)
        val IPV4 = Regex("""(\d{1,3}\.){3}\d{1,3}""")
    }
}
