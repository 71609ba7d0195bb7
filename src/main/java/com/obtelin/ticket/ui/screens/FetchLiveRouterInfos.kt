package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterReachability
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

// Only routers currently known to be online are queried.
internal suspend fun CoroutineScope.fetchLiveRouterInfos(
    routers: MutableState<List<RouterConfig>>,
    reachable: MutableState<Map<String, RouterReachability>>,
    repository: RouterRepository,
): Map<String, ActiveRouterInfo> = routers.value.filter { reachable.value[it.id]?.online == true }.map { config -> async { fetchRouterLiveInfo(config, repository) } }.awaitAll().toMap()
