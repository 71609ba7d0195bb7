package com.obtelin.ticket.data.routeros

/** Vrai si l'hote (sans espaces autour) correspond a [IPV4_HOST]. */
internal fun isBareIpv4(host: String): Boolean = IPV4_HOST.matches(host.trim())

private val IPV4_HOST = Regex("")

private val SCHEME_ON_ADDR = Regex("""(?i)((?:endpoint-address=|connect-to=|connect-address=|address=)"?)https?://""")
private val ENDPOINT_ADDRESS = Regex("""(?i)endpoint-address=(?:"([^"]+)"|(\S+))""")
private val CONNECT_TO = Regex("""(?i)connect-to=(?:"([^"]+)"|(\S+))""")

/**
 * RouterOS n'accepte qu'une IP (ou hote) dans ces champs, jamais un schema.
 * On retire le schema des champs d'adresse, on reduit `endpoint-address` a
 * l'hote seul et `connect-to` a `hote[:port]`. `hostToIp` substitue une IP a
 * la place de l'hote si fournie.
 */
fun sanitizeProvisionScript(script: String, hostToIp: Map<String, String> = emptyMap()): String {
    val stripped = SCHEME_ON_ADDR.replace(script) { it.groupValues[1] }
    val a = ENDPOINT_ADDRESS.replace(stripped) { m ->
        var host = splitHostAndPort((m.groupValues[1].ifBlank { m.groupValues[2] }).trim()).first
        host = hostToIp[host] ?: hostToIp[host.lowercase()] ?: host
        "endpoint-address=$host"
    }
    return CONNECT_TO.replace(a) { m ->
        val raw = (m.groupValues[1].ifBlank { m.groupValues[2] }).trim()
        val (rawHost, port) = splitHostAndPort(raw.replace(Regex("(?i)^https?://"), ""))
        val host = hostToIp[rawHost] ?: hostToIp[rawHost.lowercase()] ?: rawHost
        if (port != null) "connect-to=$host:$port" else "connect-to=$host"
    }
}

internal fun parseWireGuardProvision(script: String): WireGuardProvision? {
    val privateKey = Regex("""private-key="([^"]+)"""").find(script)?.groupValues?.get(1)?.trim()
        ?: return null
    // Peer line: RouterOS 7 scripts may use either "/interface/wireguard/peers/add"
    // or "/interface wireguard peers add".
    val peerLine = PEER_ADD_LINE.find(script)?.value ?: return null
    val publicKey = Regex("""public-key="([^"]+)"""").find(peerLine)
        ?.groupValues?.get(1)?.trim() ?: return null
    val endpointRaw = Regex("""endpoint-address=(?:"([^"]+)"|(\S+))""").find(peerLine)
        ?.let { it.groupValues[1].ifBlank { it.groupValues[2] }.trim() } ?: return null
    val endpointParts = splitHostAndPort(endpointRaw)
    val host = endpointParts.first
    val portFromAddress = endpointParts.second
    val endpointPort = Regex("""endpoint-port=(\d+)""").find(peerLine)?.groupValues?.get(1)
        ?.toIntOrNull() ?: portFromAddress ?: return null
    val address = Regex("""(?i)/ip(?:/address/|\s+address\s+)add[^\n]*\baddress=(\S+)""")
        .find(script)?.groupValues?.get(1)?.trim() ?: return null
    val allowed = Regex("""allowed-address=(\S+)""").find(peerLine)?.groupValues?.get(1)?.trim()
        ?: return null
    if (host.isBlank() || privateKey.isBlank() || publicKey.isBlank()) return null
    return WireGuardProvision(
        privateKey = privateKey,
        serverPubKey = publicKey,
        endpointHost = host,
        endpointPort = endpointPort,
        tunnelCidr = if ('/' in address) address else "$address/32",
        hubCidr = if ('/' in allowed) allowed else "$allowed/32"
    )
}

/**
 * Extract host and port from endpoint raw values:
 * - IPv6 bracketed `[::1]:51820` -> host `::1`, port 51820
 * - Hostname/IPv4 `example.com:51820` -> host, port
 * - Bare IPv6 unbracketed `2001:db8::1` -> host only (no port parsed, ambiguous)
 * - URL form `https://host:port/path` -> host, port (path stripped)
 */
internal fun splitHostAndPort(raw: String): Pair<String, Int?> {
    val noScheme = raw.trim().replace(Regex("(?i)^https?://"), "")
    val authority = noScheme.substringBefore('/').substringBefore('?').trim()
    val authorityNoTrailingDot = authority.trimEnd('.')

    // IPv6 in brackets: [::1]:51820
    if (authorityNoTrailingDot.startsWith("[")) {
        val end = authorityNoTrailingDot.indexOf(']')
        if (end > 0) {
            val hostPart = authorityNoTrailingDot.substring(1, end)
            val portPart = authorityNoTrailingDot.substring(end + 1).removePrefix(":")
            return hostPart to portPart.toIntOrNull()
        }
    }

    // Count colons to detect bare IPv6 (multiple colons, no brackets)
    val colonCount = authorityNoTrailingDot.count { it == ':' }
    if (colonCount == 1) {
        // host:port form (hostname or IPv4)
        val hostPart = authorityNoTrailingDot.substringBefore(':')
        val portPart = authorityNoTrailingDot.substringAfter(':')
        if (portPart.isNotEmpty() && portPart.all { it.isDigit() }) {
            return hostPart to portPart.toIntOrNull()
        }
    }
    // Bare IPv6 (multiple colons) or hostname without port - treat entire authority as host
    return authorityNoTrailingDot to null
}

private val PEER_ADD_LINE = Regex("""(?im)^[^\n]*wireguard(?:/peers/|\s+peers\s+)add[^\n]*$""")

/** Map raw transport/REST failures to a concise French message for the UI. */
internal fun friendlyProvisionError(error: Throwable): String {
    val msg = error.message.orEmpty().lowercase()
    return when {
        "bad address" in msg || "dns name" in msg ->
            "Le routeur n'a pas pu resoudre l'adresse du tunnel VPN (DNS manquant ou hote invalide). " +
                "Verifiez qu'il a Internet, puis relancez l'activation."
        "no such command" in msg || "unknown command" in msg || "no such item" in msg && "wireguard" in msg ->
            "Ce routeur ne prend pas en charge WireGuard (RouterOS 7+ requis)."
        "not enough permissions" in msg ->
            "Permissions insuffisantes sur le compte du routeur pour installer le tunnel."
        else -> error.message?.takeIf { it.isNotBlank() } ?: "Echec de l'installation du tunnel VPN."
    }
}
