/*
 * Caps buffered SSH output at 1 MiB by throwing IllegalStateException before a write would exceed
 * that limit.
 */
package com.obtelin.ticket.platform

import java.io.ByteArrayOutputStream

/// Limite la sortie SSH mise en mémoire à 1 Mio.
internal class BoundedSshOutput : ByteArrayOutputStream() {
    private val maxBytes = 1024 * 1024

    override fun write(b: ByteArray, off: Int, len: Int) {
        // count is the number of bytes already buffered: 1,048,000 plus 1,000 exceeds 1,048,576.
        if (count + len > maxBytes)
            error("Sortie SSH trop volumineuse. Utilisez une commande plus ciblée.")
        super.write(b, off, len)
    }

    override fun write(b: Int) {
        if (count >= maxBytes)
            error("Sortie SSH trop volumineuse.")
        super.write(b)
    }
}
