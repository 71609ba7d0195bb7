/*
 * Probes a single router and returns its id paired with the detailed reachability result.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterReachability

// A failed probe yields a null reachability for the router id.
internal suspend fun probeRouter(
    config: RouterConfig,
    repository: RouterRepository,
    ttl: Long,
): Pair<String, RouterReachability?> = config.id to runCatching {
    // The ttl is passed unchanged to the repository's detailed probe.
    repository.probeRouterDetailed(config, ttl)
}.getOrNull()
