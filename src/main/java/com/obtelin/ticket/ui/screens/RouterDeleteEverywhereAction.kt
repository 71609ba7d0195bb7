/*
 * Suspending action that deletes a router through deleteRouterEverywhere and then refreshes the
 * shared router states. Unlike the card actions, it is not a () -> Unit, so it must be invoked
 * from a coroutine.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterReachability
import kotlinx.coroutines.CoroutineScope

internal class RouterDeleteEverywhereAction(
    private val repo: RouterRepository,
    private val target: RouterConfig,
    private val routers: MutableState<List<RouterConfig>>,
    private val activeId: MutableState<String>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val reachable: MutableState<Map<String, RouterReachability>>,
    private val infoMap: MutableState<Map<String, ActiveRouterInfo>>,
) {
    suspend operator fun invoke() {
        // If this call throws, the refresh below is skipped.
        repo.deleteRouterEverywhere(target.id)
        refreshRouters(repo, routers, activeId, scope, busy, reachable, infoMap)
    }
}
