/*
 * Probes all of a protocol's endpoints concurrently and reports the first reachable one in list
 * order, not the fastest.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.domain.model.ProtocolStatus
import com.obtelin.ticket.domain.model.RouterProtocol

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.probeEndpointsStatus(
    endpoints: List<Pair<String, Int>>,
    proto: RouterProtocol,
): ProtocolStatus {
    // No endpoints means a blank host, port 0, unreachable.
    if (endpoints.isEmpty()) return ProtocolStatus(proto, "", 0, false)
    val results = endpoints.map { (host, port) ->
        async { probeEndpointResult(host, port) }
    }.awaitAll()
    val firstReachable = results.firstOrNull { it.second }?.first
    // When none is reachable, the first endpoint is still reported, flagged false.
    val (host, port) = firstReachable ?: endpoints.first()
    return ProtocolStatus(proto, host, port, firstReachable != null)
}
