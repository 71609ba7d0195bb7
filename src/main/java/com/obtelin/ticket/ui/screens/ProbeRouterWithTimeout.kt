package com.obtelin.ticket.ui.screens

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withTimeoutOrNull

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterReachability

/** Hard 15 s watchdog around the probe. On timeout or failure the router's
 *  result is null (unknown) rather than offline. */
internal suspend fun probeRouterWithTimeout(r: RouterConfig, repo: RouterRepository): Pair<String, RouterReachability?> =
    try { r.id to withTimeoutOrNull(15_000) { probeRouterReachability(repo, r) } } catch (e: CancellationException) { throw e } catch (_: Exception) { r.id to null }
