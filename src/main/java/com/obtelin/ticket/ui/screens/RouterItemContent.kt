/*
 * Renders one router card for a lazy list index. It reads the router at that index and gets its
 * lock state from the session. It compares the router with the active id and looks up its
 * reachability and info by router id. It builds the card callbacks as action objects that share
 * the screen's mutable states and coroutine scope.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterReachability
import kotlinx.coroutines.CoroutineScope

class RouterItemContent(
    private val items: List<RouterConfig>,
    private val session: CloudSession,
    private val onUpgrade: () -> Unit,
    private val repo: RouterRepository,
    private val scope: CoroutineScope,
    private val onOpenDashboard: () -> Unit,
    private val activeId: MutableState<String>,
    private val reachable: MutableState<Map<String, RouterReachability>>,
    private val infoMap: MutableState<Map<String, ActiveRouterInfo>>,
    private val routers: MutableState<List<RouterConfig>>,
    private val busy: MutableState<Boolean>,
    private val routerToRename: MutableState<RouterConfig?>,
    private val routerToDelete: MutableState<RouterConfig?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val r = items[i]
        // The session is asked about lock state by list position i, not by router id.
        val locked = !session.isRouterUnlocked(i)
        val isActive = r.id == activeId.readActiveId()
        RouterCard(
            router = r,
            locked = locked,
            isActive = isActive,
            reachable = reachable.readReachable()[r.id],
            info = infoMap.readInfoMap()[r.id],
            onSelect = remember(locked, onUpgrade, repo, r, this.scope) {
                RouterSelectAction(locked, onUpgrade, repo, r, routers, activeId, this.scope, busy, reachable, infoMap)
            },
            onOpen = remember(locked, onUpgrade, repo, r, onOpenDashboard) {
                RouterOpenAction(locked, onUpgrade, repo, r, onOpenDashboard)
            },
            onToggleRemote = remember(repo, this.scope) {
                RouterRemoteToggleAction(repo, routers, activeId, this.scope, busy, reachable, infoMap)
            },
            onRename = remember(r) { RouterRenameAction(r, routerToRename) },
            onDelete = remember(r) { RouterDeleteAction(r, routerToDelete) },
        )
    }
}
