/*
 * Removes one router, then brings the shared screen state back in line with the repository and
 * ends the in-progress state that the remove button started.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterReachability

/** Coroutine de retrait d'un routeur. */
internal suspend fun removeRouterJob(
    repo: RouterRepository,
    config: RouterConfig,
    routers: MutableState<List<RouterConfig>>,
    reachMap: MutableState<Map<String, RouterReachability>>,
    infoMap: MutableState<Map<String, LauncherInfo>>,
    removing: MutableState<Boolean>,
    removeTarget: MutableState<RouterConfig?>
) {
    // A failed delete is swallowed, so the list reload, the map cleanup and the flag reset still
    // run.
    runCatching { repo.deleteRouterEverywhere(config.id) }
    routers.value = repo.listRouters()
    reachMap.value = reachMap.value - config.id
    infoMap.value = infoMap.value - config.id
    removing.value = false
    removeTarget.value = null
}
