/*
 * Bundles one router and the state it needs into a no-argument function, so it can be passed
 * anywhere a () -> Unit click handler is expected. Invoking it passes everything to openRouter,
 * with the router r last.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterReachability

private class OpenRouterAction(
    private val r: RouterConfig,
    private val session: CloudSession,
    private val onUpgrade: () -> Unit,
    private val repo: RouterRepository,
    private val onOpen: (Boolean) -> Unit,
    private val routers: MutableState<List<RouterConfig>>,
    private val reachMap: MutableState<Map<String, RouterReachability>>,
) : () -> Unit {
    override fun invoke() {
        openRouter(session, onUpgrade, repo, onOpen, routers, reachMap, r)
    }
}
