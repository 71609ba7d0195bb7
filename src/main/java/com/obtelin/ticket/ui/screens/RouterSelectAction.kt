/*
 * Click handler for a router card. A locked router only calls onUpgrade. An unlocked router is
 * made active in the repository, and then refreshRouters runs with the shared router list, active
 * id, busy, reachability and info states.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterReachability
import kotlinx.coroutines.CoroutineScope

internal class RouterSelectAction(
    private val locked: Boolean,
    private val onUpgrade: () -> Unit,
    private val repo: RouterRepository,
    private val router: RouterConfig,
    private val routers: MutableState<List<RouterConfig>>,
    private val activeId: MutableState<String>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val reachable: MutableState<Map<String, RouterReachability>>,
    private val infoMap: MutableState<Map<String, ActiveRouterInfo>>,
) : () -> Unit {
    override fun invoke() {
        if (locked) onUpgrade() else {
            // setActive runs before refreshRouters, so the new active id is stored before the
            // refresh starts.
            repo.setActive(router.id)
            refreshRouters(repo, routers, activeId, scope, busy, reachable, infoMap)
        }
    }
}
