/*
 * Turns an address with an optional prefix into a network by zeroing its last dotted part.
 */
package com.obtelin.ticket.data.security

/** Pega a rede de 172.31.0.2/24 → 172.31.0.0/24 (prefixo padrão /24). */
fun String.toNet(): String {
    val ip = substringBefore('/')
    val pre = substringAfter('/', "24")
    return ip.substringBeforeLast('.') + ".0/$pre"
}
