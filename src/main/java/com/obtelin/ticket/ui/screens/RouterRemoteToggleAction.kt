/*
 * Handler for the remote switch on a router card. It stores the new flag in the repository, then
 * runs refreshRouters over the same shared states that the select and delete-everywhere actions
 * use.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterReachability
import kotlinx.coroutines.CoroutineScope

internal class RouterRemoteToggleAction(
    private val repo: RouterRepository,
    private val routers: MutableState<List<RouterConfig>>,
    private val activeId: MutableState<String>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val reachable: MutableState<Map<String, RouterReachability>>,
    private val infoMap: MutableState<Map<String, ActiveRouterInfo>>,
) : (Boolean) -> Unit {
    override fun invoke(useRemote: Boolean) {
        // Only the flag is passed, with no router id, so this action behaves the same for every
        // card.
        repo.setUseRemote(useRemote)
        refreshRouters(repo, routers, activeId, scope, busy, reachable, infoMap)
    }
}
