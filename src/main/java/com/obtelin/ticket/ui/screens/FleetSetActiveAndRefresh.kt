/*
 * Builds a click handler that makes one router the active router and then re-runs the fleet
 * refresh using the same shared screen state.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterReachability

/**
 * setActive runs before refreshFleet, so the refresh starts with r.id already stored as active.
 * The state holders are passed through unchanged for refreshFleet to update.
 */
internal fun FleetSetActiveAndRefresh(repo: RouterRepository, r: RouterConfig, routers: MutableState<List<RouterConfig>>, activeId: MutableState<String?>, scope: CoroutineScope, probeMutex: Mutex, session: CloudSession, probing: MutableState<Boolean>, checked: MutableState<Int>, error: MutableState<String?>, reachable: MutableState<Map<String, RouterReachability>>): () -> Unit =
    { repo.setActive(r.id); refreshFleet(repo, routers, activeId, scope, probeMutex, session, probing, checked, error, reachable) }
