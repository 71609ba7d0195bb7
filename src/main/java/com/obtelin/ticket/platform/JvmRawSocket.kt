/*
 * RawSocket over a java.net.Socket (plain or TLS), with buffered streams.
 */
package com.obtelin.ticket.platform

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.net.Socket

class JvmRawSocket(private val socket: Socket) : RawSocket {
    private val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
    private val output = BufferedOutputStream(socket.getOutputStream())

    override fun write(bytes: ByteArray) = output.write(bytes)

    override fun readByte(): Int {
        val b = input.read()
        if (b < 0) throw EOFException("Connexion fermée par le routeur")
        return b
    }

    override fun readFully(buffer: ByteArray) = input.readFully(buffer)

    override fun flush() = output.flush()

    override fun close() {
        runCatching { socket.close() }
    }
}
