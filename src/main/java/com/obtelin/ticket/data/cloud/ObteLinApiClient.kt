/*
 * Turns loosely shaped JSON router records into CloudRouter values. Small helpers read a field
 * under several alternative key spellings, skip blank values and the literal text "null", and
 * accept numbers and booleans sent either as JSON types or as strings. toCloudRouter combines
 * these helpers, falling back to a caller-given gateway host and to a nested port object.
 */
package com.obtelin.ticket.data.cloud

import com.obtelin.ticket.data.routeros.isBareIpv4
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

private fun JsonElement.asObj(): JsonObject? = this as? JsonObject

private fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

private fun JsonObject.arr(key: String): JsonArray? = this[key] as? JsonArray

/**
 * Returns the first key whose trimmed primitive is non-blank and not "null". Objects, arrays and
 * missing keys are skipped, and the result is "" when no key matches.
 */
private fun JsonObject.str(vararg keys: String): String {
    for (k in keys) {
        val v = (this[k] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()
        if (v.isNotBlank() && v != "null") return v
    }
    return ""
}

private fun JsonObject.preferredGatewayHost(): String {
    val candidates = listOf("vps_host", "gateway_host", "gatewayHost", "vpn_host", "public_host")
        .mapNotNull { key -> (this[key] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotBlank() && it != "null" } }
    // Any candidate accepted by isBareIpv4 beats earlier keys, so a hostname in vps_host loses to
    // an IPv4 in gateway_host. Without an IPv4 the first non-blank candidate wins, and with none
    // the result is empty.
    return candidates.firstOrNull { it.isBareIpv4() } ?: candidates.firstOrNull().orEmpty()
}

private fun JsonObject.bool(key: String, default: Boolean = false): Boolean {
    val prim = this[key] as? JsonPrimitive ?: return default
    // A real JSON boolean is returned as is; otherwise the lowercased text is matched, and
    // unrecognised text yields the default.
    prim.booleanOrNull?.let { return it }
    return when (prim.contentOrNull?.trim()?.lowercase()) {
        "1", "true", "yes", "on" -> true
        "0", "false", "no", "off" -> false
        else -> default
    }
}

private fun JsonObject.intVal(vararg keys: String): Int {
    for (k in keys) {
        val prim = this[k] as? JsonPrimitive ?: continue
        val n = prim.intOrNull ?: prim.contentOrNull?.trim()?.toIntOrNull()
        // Zero and negatives count as absent and the next key is tried, so 0 means no usable
        // value.
        if (n != null && n > 0) return n
    }
    return 0
}

private fun JsonObject.toCloudRouter(fallbackGw: String): CloudRouter {
    val dnat = obj("remote") ?: obj("dnat") ?: obj("ports") ?: obj("remote_ports")
    // Top-level keys first; the nested port object may also use the short key.
    fun port(k: String, vararg alt: String): Int {
        // If top-level remote_api_port is 8729, that wins over anything nested. Only the nested
        // lookup also tries the short key, for example "api", and 0 results when there is no
        // nested object.
        val direct = intVal(*alt)
        if (direct > 0) return direct
        return dnat?.intVal(*alt, k) ?: 0
    }

    return CloudRouter(
        id = str("id", "router_id"),
        name = str("name", "router_name", "identity"),
        localHost = str("local_host", "localHost", "lan_host", "address", "lan"),
        gatewayHost = preferredGatewayHost().ifBlank { fallbackGw },
        tunnelIp = str("tunnel_ip", "tunnelIp", "wg_ip", "wireguard_ip"),
        hasTunnel = (bool("has_tunnel") || bool("hasTunnel") || str("tunnel_ip", "tunnelIp", "wg_ip").isNotBlank()),
        tunnelOnline = bool("online"),
        apiPort = port(
            "api",
            "remote_api_port",
            "remoteApiPort",
            "public_api_port",
            "dnat_api_port",
            "vpn_api_port",
        ),
        winboxPort = port(
            "winbox",
            "remote_winbox_port",
            "remoteWinboxPort",
            "public_winbox_port",
            "dnat_winbox_port",
            "vpn_winbox_port",
        ),
        sshPort = port(
            "ssh",
            "remote_ssh_port",
            "remoteSshPort",
            "public_ssh_port",
            "dnat_ssh_port",
            "vpn_ssh_port",
        ),
        httpPort = port(
            "web",
            "remote_web_port",
            "remoteWebPort",
            "public_web_port",
            "dnat_web_port",
            "vpn_web_port",
        ),
    )
}
