/*
 * Starts one independent probe per configured router, so each router's map entries appear as soon
 * as its own probe finishes.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterReachability
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Sondea cada router y publica el resultado apenas lo tiene (fire-and-forget). */
internal fun CoroutineScope.probeAllRouters(
    routers: MutableState<List<RouterConfig>>,
    repository: RouterRepository,
    reach: MutableState<Map<String, RouterReachability>>,
    info: MutableState<Map<String, LauncherInfo>>,
) {
    // Returns immediately; the list is read once, so routers added later wait for the next call.
    routers.value.forEach { router -> launch { probeRouter(router, repository, reach, info) } }
}
