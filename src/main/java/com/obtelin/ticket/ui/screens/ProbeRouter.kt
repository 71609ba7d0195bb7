/*
 * Probes one router, merges its reachability into a map keyed by router id, and fetches live info
 * only when online.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterReachability

/** Sonda UN router y vuelca el resultado; si está en línea, consulta además su info en vivo. */
internal suspend fun probeRouter(
    router: RouterConfig,
    repository: RouterRepository,
    reach: MutableState<Map<String, RouterReachability>>,
    info: MutableState<Map<String, LauncherInfo>>,
) {
    // A failed probe returns early, leaving any earlier entry in place.
    val result = runCatching { repository.probeRouterDetailed(router) }.getOrNull() ?: return
    reach.value = reach.value + (router.id to result)
    if (!result.online) return
    val live = runCatching { repository.routerLiveInfo(router) }.getOrNull()
    // A failed live query still stores an entry, with a null first value and 0.
    info.value = info.value + (router.id to LauncherInfo(live?.first, live?.second?.toInt() ?: 0))
}

/*
 * Probes a single router and returns its id paired with the detailed reachability result.
 */
// A failed probe yields a null reachability for the router id.
internal suspend fun probeRouter(
    config: RouterConfig,
    repository: RouterRepository,
    ttl: Long,
): Pair<String, RouterReachability?> = config.id to runCatching {
    // The ttl is passed unchanged to the repository's detailed probe.
    repository.probeRouterDetailed(config, ttl)
}.getOrNull()
