/*
 * Reloads the routers by handing the repository and all four state holders to reloadFromCloud.
 * Because it suspends, it must be called from a coroutine.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterReachability

internal suspend fun reloadRouters(
    repo: RouterRepository,
    routers: MutableState<List<RouterConfig>>,
    reachMap: MutableState<Map<String, RouterReachability>>,
    infoMap: MutableState<Map<String, LauncherInfo>>,
    loading: MutableState<Boolean>,
) {
    reloadFromCloud(repo, routers, reachMap, infoMap, loading)
}
