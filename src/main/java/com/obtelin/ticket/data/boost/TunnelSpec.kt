/*
 * Pairs a WireGuard config with which traffic to tunnel; defaults to chosen sites, fallback on.
 */
package com.obtelin.ticket.data.boost

data class TunnelSpec(
    val conf: WgConf,
    val what: TunnelWhat = TunnelWhat.SITES,
    val categories: Set<String> = setOf("tiktok"),
    val scopes: List<String> = emptyList(),
    val fallback: Boolean = true,
)
