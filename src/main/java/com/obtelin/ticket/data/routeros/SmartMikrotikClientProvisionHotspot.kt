/*
 * Forwards the hotspot settings to provisionHotspot and returns its Result unchanged.
 */
package com.obtelin.ticket.data.routeros

/**
 * All seven parameters are Strings, so swapping two arguments still compiles.
 */
internal suspend fun MikrotikClient.provisionHotspotResult(
    iface: String,
    gatewayIp: String,
    poolStart: String,
    poolEnd: String,
    dnsName: String,
    hotspotName: String,
    loginBy: String,
): Result<List<String>> =
    provisionHotspot(iface, gatewayIp, poolStart, poolEnd, dnsName, hotspotName, loginBy)
