/*
 * The fleet's reload and probe for the parts that keep the fleet's state in MutableState holders
 * (the fleet card and its set-active action): they run FleetScreen's own refresh and probe, which
 * check four routers at a time under the shared lock, writing into those holders.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterReachability
import com.obtelin.ticket.platform.ShareHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/** Probes [list] in the background; a probe already running (the lock is taken) makes this a no-op. */
internal fun probeRouters(
    scope: CoroutineScope,
    probeMutex: Mutex,
    session: CloudSession,
    repository: RouterRepository,
    list: List<RouterConfig>,
    probing: MutableState<Boolean>,
    checked: MutableState<Int>,
    error: MutableState<String?>,
    reachable: MutableState<Map<String, RouterReachability>>,
) {
    probeAll(scope, probeMutex, session, repository, { probing.value = it }, { checked.value }, { checked.value = it }, { error.value = it },
        { list }, {}, { reachable.value = it }, {})
}

/** Reloads the routers and the active one, then probes them all again: FleetScreen's refresh on these holders. */
internal fun refreshFleet(
    repo: RouterRepository,
    routers: MutableState<List<RouterConfig>>,
    activeId: MutableState<String?>,
    scope: CoroutineScope,
    probeMutex: Mutex,
    session: CloudSession,
    probing: MutableState<Boolean>,
    checked: MutableState<Int>,
    error: MutableState<String?>,
    reachable: MutableState<Map<String, RouterReachability>>,
) {
    refresh(repo, { routers.value }, { routers.value = it }, { activeId.value = it }, scope, probeMutex, session,
        { probing.value = it }, { checked.value }, { checked.value = it }, { error.value = it }, { reachable.value = it })
}

/** Shares a router's name and the addresses it is reached at. */
internal fun ShareHelper.shareRouter(router: RouterConfig) {
    val lines = listOfNotNull(
        router.displayLabel(),
        router.displayApiEndpoint(),
        router.vpnEndpoint(com.obtelin.ticket.domain.model.RouterProtocol.API),
        router.serialNumber.takeIf { it.isNotBlank() },
    ).distinct()
    shareText(lines.joinToString("\n"), router.displayLabel())
}
