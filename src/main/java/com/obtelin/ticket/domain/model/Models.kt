package com.obtelin.ticket.domain.model

/** Identidad vacía o genérica de RouterOS. */
fun isGenericRouterIdentity(name: String): Boolean {
    val n = name.trim().lowercase()
    return n.isEmpty() || n == "mikrotik" || n == "routeros" || n == "router" || n == "mikrotik router"
}

private val CLOUD_ACCOUNT_SUFFIX_RE = Regex("", RegexOption.IGNORE_CASE)

/** true si el nombre muestra sufijo de cuenta cloud. */
fun hasCloudAccountSuffix(name: String): Boolean {
    return CLOUD_ACCOUNT_SUFFIX_RE.containsMatchIn(name.trim())
}

/** Quita el sufijo de cuenta cloud para obtener el nombre base del router. */
fun stripCloudAccountSuffix(name: String): String {
    val trimmed = name.trim()
    val base = trimmed.replace(CLOUD_ACCOUNT_SUFFIX_RE, "")
    return base.ifBlank { name.trim() }
}

/**
 * Slug cloud del router.
 * Prioriza el nombre (sin sufijo de cuenta), luego la identidad y por último [fallback].
 */
fun cloudSlugForRouter(name: String, identity: String = "", fallback: String = "router"): String {
    val displayName = stripCloudAccountSuffix(name)
    val base = displayName.ifBlank { identity }.ifBlank { fallback }
    return base.lowercase()
        .replace(Regex(""), "-")
        .trim(*charArrayOf())
        .take(24)
        .ifBlank { fallback.lowercase().replace(Regex(""), "-").take(24).ifBlank { "router" } }
}

/** Slug cloud del router; si el nombre da menos de dos caracteres se deriva del id. */
fun cloudSlugFor(router: RouterConfig): String = cloudSlugForRouter(router.name, router.identityName, "router").let { slug ->
    when {
        slug.length >= 2 -> slug
        else -> ("${router.id.lowercase().replace(Regex(""), "").takeLast(6)}").take(24).ifBlank { "router" }
    }
}

/**
 * Indica si el nombre de un router configurado encaja con su nombre cloud.
 */
fun cloudAndLocalNamesMatch(localName: String, cloudName: String): Boolean {
    if (localName.equals(cloudName, ignoreCase = true)) return true
    val localSlug = cloudSlugForRouter(localName)
    val cloud = cloudName.trim()
    if (cloud.equals(localSlug, ignoreCase = true)) return true
    val cloudBase = stripCloudAccountSuffix(cloud)
    if (cloudBase.equals(localSlug, ignoreCase = true) || cloudBase.equals(localName, ignoreCase = true)) {
        return true
    }
    return cloud.startsWith(localSlug, ignoreCase = true) && hasCloudAccountSuffix(cloud)
}

fun isGenericMikrotikLan(host: String): Boolean {
    val h = host.trim().lowercase().substringBefore('/')
    return h == "" || h == ""
}

fun isMikrotikCloudDns(host: String): Boolean {
    val h = host.trim().lowercase()
    return h.endsWith(".mynetname.net") || h.contains(".mynetname.net")
}

/**
 * Incluye host vacío, DNS MyNet y direcciones privadas / CGNAT.
 */
fun isMikrotikAssignedAddress(host: String): Boolean {
    val h = host.trim()
    if (h.isBlank()) return true
    if (isMikrotikCloudDns(h)) return true
    return isPrivateOrCgnat(h)
}

/** Extrae el host de una URL o host:puerto (quita esquema, ruta, consulta, puerto y corchetes IPv6). */
fun sanitizeGatewayHost(host: String): String {
    var h = host.trim()
    val schemeEnd = h.indexOf("://")
    if (schemeEnd >= 0) h = h.substring(schemeEnd + 3)
    h = h.substringBefore('/').substringBefore('?').trim().trimEnd('.', '/')
    if (h.startsWith("[")) {
        val end = h.indexOf(']')
        if (end > 0) h = h.substring(1, end)
    } else if (h.count { it == ':' } == 1) {
        h = h.substringBefore(':')
    }
    return h
}

/** Gateway útil: no vacío, no asignado por MikroTik ni igual a ninguna de las direcciones dadas. */
fun isUsableVpnGateway(host: String, vararg mikrotikAssigned: String): Boolean {
    val g = sanitizeGatewayHost(host)
    if (g.isBlank() || isMikrotikAssignedAddress(g)) return false
    return mikrotikAssigned.none { a -> a.isNotBlank() && a.trim().equals(g, ignoreCase = true) }
}

/** LAN ambiguo: RouterOS por defecto o compartido por varios routers. */
fun markAmbiguousLanHosts(routers: List<RouterConfig>): List<RouterConfig> {
    val hostCount = routers.groupingBy { it.host.trim().lowercase() }.eachCount()
    return routers.map { r ->
        val key = r.host.trim().lowercase()
        r.copy(ambiguousLan = (hostCount[key] ?: 0) > 1 || isGenericMikrotikLan(r.host))
    }
}

fun isPrivateOrCgnat(ip: String): Boolean {
    val cleaned = ip.trim().substringBefore('/')
    val parts = cleaned.split(*charArrayOf())
    if (parts.size != 4) return false
    val a = parts[0].toIntOrNull() ?: return false
    val b = parts[1].toIntOrNull() ?: return false
    return when {
        a == 10 -> true
        a == 192 && b == 168 -> true
        a == 172 && b in 16..31 -> true
        a == 100 && b in 64..127 -> true
        a == 127 -> true
        else -> false
    }
}

/** Puertos de servicios propios del VPS (SSH, HTTP, HTTPS). */
fun isVpsOwnServicePort(port: Int): Boolean = port == 22 || port == 80 || port == 443
