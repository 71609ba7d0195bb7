/*
 * Abstracts a byte connection that can write, flush, read single bytes, fill a whole buffer, and
 * close.
 */
package com.obtelin.ticket.platform

import java.io.IOException

/**
 * Socket brute : écriture, lecture d'octets et fermeture.
 */
interface RawSocket {
    @Throws(IOException::class)
    fun write(bytes: ByteArray)

    @Throws(IOException::class)
    fun readByte(): Int

    @Throws(IOException::class)
    fun readFully(buffer: ByteArray)

    @Throws(IOException::class)
    fun flush()

    fun close()
}
