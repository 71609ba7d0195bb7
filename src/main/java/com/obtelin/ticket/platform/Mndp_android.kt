/*
 * Finds candidate LAN hosts and devices on Android. localGatewayIps gathers private IPv4 gateways
 * from Wi-Fi default routes and DHCP data, probePort checks whether a TCP port accepts a
 * connection, and discoverMndp broadcasts over UDP and collects the MndpDevice replies that
 * parseMndp accepts until a deadline passes. Both suspend functions run their blocking socket work
 * on Dispatchers.IO, and every failure becomes an empty or false result.
 */
package com.obtelin.ticket.platform

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val MNDP_PORT = 5678

private fun intToIp(v: Int): String =
    "${v and 0xff}.${(v shr 8) and 0xff}.${(v shr 16) and 0xff}.${(v shr 24) and 0xff}"

// 候选 LAN 网关：WiFi 网络默认路由的私有 IPv4 网关，以及系统 DHCP 给出的网关/服务器地址
fun localGatewayIps(): List<String> {
    val ctx = AndroidRuntime.appContext?.applicationContext ?: return emptyList()
    // The set drops duplicates and keeps insertion order, so route gateways come before DHCP
    // addresses.
    val out = LinkedHashSet<String>()
    runCatching {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // 只要 WIFI 网络
        for (n in cm.allNetworks) {
            val caps = cm.getNetworkCapabilities(n) ?: continue
            if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue
            val lp = cm.getLinkProperties(n) ?: continue
            for (r in lp.routes) {
                if (!r.isDefaultRoute) continue
                val gw = r.gateway?.hostAddress
                // Requiring a dot drops IPv6 gateways, and only hosts that isPrivateHost accepts
                // are kept.
                if (gw != null && gw.contains(".") && isPrivateHost(gw)) out.add(gw)
            }
        }
    }
    // This block runs even if the route lookup above failed.
    runCatching {
        @Suppress("DEPRECATION")
        val wm = ctx.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val d = wm.dhcpInfo
        if (d != null) {
            // A zero value means the field is unset, so it is skipped.
            if (d.gateway != 0) out.add(intToIp(d.gateway))
            if (d.serverAddress != 0) out.add(intToIp(d.serverAddress))
        }
    }
    return out.toList()
}

/**
 * The result is true only if connect finishes within timeoutMs; any exception yields false.
 */
suspend fun probePort(host: String, port: Int, timeoutMs: Int): Boolean = withContext(Dispatchers.IO) {
    runCatching {
        Socket().use { s ->
            // 若目标主机属于某个 WiFi 网络，则把 socket 绑定到该网络
            wifiNetworkForHost(host)?.let { runCatching { it.bindSocket(s) } }
            s.connect(InetSocketAddress(host, port), timeoutMs)
        }
        true
    }.getOrDefault(false)
}

// MNDP 发现：UDP 5678 广播发现包，在超时前收集设备。
suspend fun discoverMndp(timeoutMs: Int): List<MndpDevice> = withContext(Dispatchers.IO) {
    val ctx = AndroidRuntime.appContext?.applicationContext
    val wm = ctx?.getSystemService(Context.WIFI_SERVICE) as? WifiManager
    // The lock lets Wi-Fi deliver incoming broadcasts; if acquiring it fails, discovery still
    // runs.
    val mcLock = wm?.createMulticastLock("obtelin-mndp")?.apply {
        setReferenceCounted(true)
        runCatching { acquire() }
    }
    val found = LinkedHashMap<String, MndpDevice>()
    var sock: DatagramSocket? = null
    runCatching {
        // The socket is created unbound so that reuseAddress is set before bind.
        sock = DatagramSocket(null).apply {
            reuseAddress = true
            broadcast = true
            bind(InetSocketAddress(MNDP_PORT))
            // The short receive timeout returns control to the deadline check, so the loop may
            // overrun timeoutMs by up to about 400 ms.
            soTimeout = 400
        }
        // 先发一个发现包
        runCatching {
            sock!!.send(
                DatagramPacket(byteArrayOf(0, 0, 0, 0), 4, InetAddress.getByName("255.255.255.255"), MNDP_PORT)
            )
        }
        val deadline = System.currentTimeMillis() + timeoutMs
        val buf = ByteArray(2048)
        while (System.currentTimeMillis() < deadline) {
            val pkt = DatagramPacket(buf, buf.size)
            try {
                sock!!.receive(pkt)
            } catch (_: SocketTimeoutException) {
                continue
            }
            val d = parseMndp(pkt.data, pkt.length, pkt.address?.hostAddress ?: "")
            if (d != null) {
                // Devices are keyed by MAC, then IP, then identity, so a later reply replaces an
                // earlier one with the same key.
                val key = d.mac.ifBlank { d.ip.ifBlank { d.identity } }
                if (key.isNotBlank()) found[key] = d
            }
        }
    }
    // Cleanup runs even after an error, because runCatching has already caught it.
    runCatching { sock?.close() }
    runCatching { mcLock?.release() }
    found.values.toList()
}
