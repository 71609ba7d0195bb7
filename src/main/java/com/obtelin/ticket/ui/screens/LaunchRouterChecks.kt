/*
 * Checks every router at once, one child coroutine each, and adds each router's health to a shared
 * map keyed by router id as soon as its check ends.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RouterConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun CoroutineScope.launchRouterChecks(
    routers: List<RouterConfig>,
    prefs: AppPreferences,
    repository: RouterRepository,
    results: MutableState<Map<String, RouterHealth>>,
) {
    routers.forEach { cfg ->
        launch {
            // A router that does not answer in time is evaluated as unreachable.
            val health = withTimeoutOrNull(25_000L) {
                // A thrown probe becomes null instead of escaping and cancelling the other
                // routers' checks.
                val det = runCatching { repository.probeRouterDetailed(cfg) }.getOrNull()
                // Live info is fetched only for routers reported online; when it is missing, its
                // second value falls back to 0.
                val routerDays =
                    if (det?.online == true) runCatching { repository.routerLiveInfo(cfg) }.getOrNull() else null
                evaluate(cfg, det, routerDays?.first, routerDays?.second?.toInt() ?: 0,
                    prefs.expiryGuardSummary(cfg.id))
            } ?: evaluate(cfg, null, null, 0, null)
            // Assigns a new map, this router's entry added, rather than changing the old one.
            results.value = results.value + (cfg.id to health)
        }
    }
}
