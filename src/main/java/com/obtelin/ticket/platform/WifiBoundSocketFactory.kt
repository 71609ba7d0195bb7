/*
 * Builds jsch sockets that are bound to the host's Wi-Fi network, when one is found, before
 * connecting with the given timeout in milliseconds.
 */
package com.obtelin.ticket.platform

import com.jcraft.jsch.SocketFactory
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket

/**
 * SocketFactory jsch qui épingle les sockets sur le réseau Wi-Fi associé à l'hôte, si disponible.
 */
internal class WifiBoundSocketFactory(private val connectTimeoutMs: Int) : SocketFactory {

    override fun createSocket(host: String, port: Int): Socket {
        val socket = Socket()
        // Binding must happen before connect. A failed bind is ignored, and the socket then uses
        // default routing.
        wifiNetworkForHost(host)?.let { network ->
            runCatching { network.bindSocket(socket) }
        }
        socket.connect(InetSocketAddress(host, port), connectTimeoutMs)
        return socket
    }

    override fun getInputStream(socket: Socket): InputStream = socket.getInputStream()
    override fun getOutputStream(socket: Socket): OutputStream = socket.getOutputStream()
}
