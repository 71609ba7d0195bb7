/*
 * Opens a LAN device's web interface from the phone. The device is probed over the Wi-Fi network
 * that routes to it; a private address is then served through a relay on 127.0.0.1 whose outgoing
 * sockets are bound to that Wi-Fi network, so the browser reaches it even when mobile data is the
 * default network. Addresses that are not private (tunnel ports, published addresses) are used
 * as they are.
 */
package com.obtelin.ticket.ui.web

import com.obtelin.ticket.platform.isPrivateHost
import com.obtelin.ticket.platform.wifiNetworkForHost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import kotlin.concurrent.thread

/** The web addresses of one device; either may be missing. */
data class DeviceTargets(val http: String?, val https: String?, val preferHttps: Boolean)

/** True when a TCP connection to host:port opens within timeoutMs. */
suspend fun reachableLocally(host: String, port: Int, timeoutMs: Int = 1500): Boolean = withContext(Dispatchers.IO) {
    runCatching { connect(host, port, timeoutMs).close() }.isSuccess
}

// The relay currently open; opening another one closes it.
private var relay: ServerSocket? = null
private val relayLock = Any()

/**
 * Returns the URL to open for the first target that answers (https first when preferHttps), or
 * null when none does.
 */
suspend fun openDeviceProxy(targets: DeviceTargets): String? = withContext(Dispatchers.IO) {
    val order = if (targets.preferHttps) listOf(targets.https, targets.http) else listOf(targets.http, targets.https)
    for (url in order.filterNotNull()) {
        val uri = runCatching { URI(url) }.getOrNull() ?: continue
        val host = uri.host ?: continue
        val port = if (uri.port > 0) uri.port else if (uri.scheme == "https") 443 else 80
        if (!reachableLocally(host, port)) continue
        if (!isPrivateHost(host)) return@withContext url
        val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        synchronized(relayLock) {
            runCatching { relay?.close() }
            relay = server
        }
        thread(isDaemon = true, name = "device-relay") {
            while (!server.isClosed) {
                val client = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) {
                    runCatching {
                        val device = connect(host, port, 5000)
                        thread(isDaemon = true) { pipe(client.getInputStream(), device.getOutputStream(), device) }
                        pipe(device.getInputStream(), client.getOutputStream(), client)
                    }.onFailure { runCatching { client.close() } }
                }
            }
        }
        return@withContext "${uri.scheme}://127.0.0.1:${server.localPort}${uri.rawPath.orEmpty()}" +
            (uri.rawQuery?.let { "?$it" } ?: "")
    }
    null
}

/** A socket to host:port, bound to the Wi-Fi network that routes to a private host. */
private fun connect(host: String, port: Int, timeoutMs: Int): Socket {
    val socket = Socket()
    wifiNetworkForHost(host)?.let { runCatching { it.bindSocket(socket) } }
    try {
        socket.connect(InetSocketAddress(host, port), timeoutMs)
    } catch (e: Exception) {
        socket.close()
        throw e
    }
    return socket
}

/** Copies until either side closes, then closes [closing]. */
private fun pipe(from: InputStream, to: OutputStream, closing: Socket) {
    runCatching { from.copyTo(to) }
    runCatching { closing.close() }
}
