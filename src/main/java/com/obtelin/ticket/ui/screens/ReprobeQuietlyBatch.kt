/*
 * Re-probes every router concurrently, launching one coroutine per router in the caller's scope,
 * and publishes the results into two shared maps keyed by router id. A successful probe always
 * replaces that router's reachability, then either drops its live info when offline or fetches and
 * stores fresh info when online.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterReachability
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 把每台路由器的连通性再测一遍，并在在线时刷新它的实时信息。
 * 每台路由器各自启动一个协程并发探测。
 */
internal class ReprobeQuietlyBatch(
    private val current: List<RouterConfig>,
    private val repository: RouterRepository,
    private val reachMap: MutableState<Map<String, RouterReachability>>,
    private val infoMap: MutableState<Map<String, LauncherInfo>>,
) {
    fun launchAll(scope: CoroutineScope) {
        for (router in current) {
            scope.launch {
                // 静默探测：出错直接忽略，不改动任何状态。
                val probe = runCatching { repository.probeRouterDetailed(router, 6_000L) }.getOrNull() ?: return@launch
                // A new map is assigned rather than mutated, so readers of the state observe the
                // change.
                reachMap.value = reachMap.value + (router.id to probe)
                if (!probe.online) {
                    infoMap.value = infoMap.value - router.id // 掉线了就清掉旧信息
                    return@launch
                }
                // If this call fails, any existing info entry is left unchanged.
                val live = runCatching { repository.routerLiveInfo(router) }.getOrNull()
                if (live != null) {
                    infoMap.value = infoMap.value + (router.id to LauncherInfo(live.first, live.second.toInt()))
                }
            }
        }
    }
}
