/*
 * Thin pass-through to RouterRepository's uncached latency probe; a null result is returned
 * unchanged.
 */
package com.obtelin.ticket.data.repository

internal suspend fun probeLatencyOf(host: String, port: Int, timeoutMs: Int): Int? {
    return RouterRepository.probeRouterDetailedUncachedProbeLatency(host, port, timeoutMs)
}
