/*
 * Probes every saved router at once for the router management screen and returns the results keyed
 * by router id.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterReachability
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** A [timeoutMs] of 0 keeps the repository's own probe budget. */
internal suspend fun probeReachable(
    routers: List<RouterConfig>,
    repository: RouterRepository,
    timeoutMs: Long = 0L,
): Map<String, RouterReachability> = coroutineScope {
    routers.map { r ->
        async { r.id to if (timeoutMs > 0) repository.probeRouterDetailed(r, timeoutMs) else repository.probeRouterDetailed(r) }
    }.awaitAll().toMap()
}
