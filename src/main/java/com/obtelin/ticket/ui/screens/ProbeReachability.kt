package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterReachability
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

// Probes all routers in parallel and keeps only those that answered.
internal suspend fun CoroutineScope.probeReachability(
    routers: MutableState<List<RouterConfig>>,
    repository: RouterRepository,
    ttl: Long,
): Map<String, RouterReachability> = routers.value.map { config -> async { probeRouter(config, repository, ttl) } }.awaitAll().mapNotNull { (id, reachability) ->
    reachability?.let { id to it }
}.toMap()
