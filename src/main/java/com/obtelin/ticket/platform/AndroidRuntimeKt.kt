/*
 * Picks the Wi-Fi network that best reaches a private IPv4 host. The host is first checked as a
 * dotted private or link-local address. Each Wi-Fi network's routes are then scored by the longest
 * prefix covering the host, and the top scorer is returned. AndroidRuntime.appContext must be set
 * first, or the result is null.
 */
package com.obtelin.ticket.platform

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.net.InetAddress

/// Indique si l'hôte est une adresse IPv4 privée ou link-local.
fun isPrivateHost(host: String): Boolean {
    // Any non-numeric part, including an empty string, returns false from the whole function
    // through the inline map.
    val p = host.trim().split(".").map { it.toIntOrNull() ?: return false }
    if (p.size != 4 || p.any { it !in 0..255 })
        return false
    return p[0] == 10 || (p[0] == 172 && p[1] in 16..31) ||
        (p[0] == 192 && p[1] == 168) || (p[0] == 169 && p[1] == 254)
}

/// Retourne le réseau Wi-Fi dont la route la plus précise couvre l'hôte.
fun wifiNetworkForHost(host: String): Network? {
    if (!isPrivateHost(host))
        return null
    val ctx = AndroidRuntime.appContext ?: return null
    val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
    return runCatching {
        val target = InetAddress.getByName(host).address
        // Longueur du plus long préfixe de route contenant l'hôte, -1 si aucun
        fun routePrefix(network: Network) =
            cm.getLinkProperties(network)?.routes.orEmpty().mapNotNull { route ->
                val dest = route.destination
                val bytes = dest.address.address
                // Skips IPv6 routes, whose byte length differs from the 4-byte target, and
                // zero-length default routes.
                if (bytes.size != target.size || dest.prefixLength == 0)
                    return@mapNotNull null
                val ok = bytes.indices.all { i ->
                    val bits = (dest.prefixLength - i * 8).coerceIn(0, 8)
                    // With prefix 20, byte 2 keeps 4 bits, giving mask 0xf0; byte 3 keeps 0 bits,
                    // giving mask 0.
                    val mask = (0xff shl (8 - bits)) and 0xff
                    (bytes[i].toInt() and mask) == (target[i].toInt() and mask)
                }
                dest.prefixLength.takeIf { ok }
            }.maxOrNull() ?: -1
        // Networks with no covering route score -1; any exception inside runCatching yields null.
        cm.allNetworks.filter { cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true }
            .maxByOrNull(::routePrefix)
    }.getOrNull()
}
