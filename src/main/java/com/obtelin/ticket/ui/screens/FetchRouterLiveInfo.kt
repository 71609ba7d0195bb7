/*
 * Fetches one router's live info and pairs it with the router id to build an id-keyed map.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RouterConfig

// A failed request yields empty live info rather than an error.
internal suspend fun fetchRouterLiveInfo(
    config: RouterConfig,
    repository: RouterRepository,
): Pair<String, ActiveRouterInfo> {
    val info = runCatching { repository.routerLiveInfo(config) }.getOrNull()
    // With a null result both fields fall back, giving ActiveRouterInfo(null, 0).
    return config.id to ActiveRouterInfo(
        info?.first,
        info?.second?.toInt() ?: 0,
    )
}
