/*
 * Draws one router card in a lazy list from its index. It casts the entry to RouterConfig,
 * animates the card in, and looks up reachability and launcher info by router id. It then builds
 * the per-router actions that go to LauncherRouterCard, passing in the caller's shared state
 * holders.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterReachability

private class RouterLauncherItemContent(
    private val items: List<Any?>,
    private val session: CloudSession,
    private val onUpgrade: () -> Unit,
    private val repo: RouterRepository,
    private val onOpen: (Boolean) -> Unit,
    private val onRepair: () -> Unit,
    private val onDetails: () -> Unit,
    private val reachMap: MutableState<Map<String, RouterReachability>>,
    private val infoMap: MutableState<Map<String, LauncherInfo>>,
    private val routers: MutableState<List<RouterConfig>>,
    private val renameTarget: MutableState<RouterConfig?>,
    private val removeTarget: MutableState<RouterConfig?>
) : @Composable LazyItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry must be a RouterConfig, and any other type throws ClassCastException here.
        val router = items[index] as RouterConfig
        // animateItem needs the LazyItemScope receiver, so the modifier is built inside
        // with(scope).
        Column(with(scope) { Modifier.animateItem() }, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The flag starts false, so the card stays hidden until launcherStateEffect changes
            // it, and remember keeps it across recompositions.
            val s = remember { mutableStateOf(false) }
            // The Unit key makes the effect run once when the item enters composition.
            LaunchedEffect(Unit) { launcherStateEffect(s) }
            AnimatedVisibility(
                s.value,
                enter = fadeIn(tween(350)) + slideInVertically(tween(350)) { routerSlideOffset }
            ) {
                // Both maps are read inside the content, so a change to either recomposes the
                // card, and a missing router id gives null.
                val reach = reachMap.value[router.id]
                val info = infoMap.value[router.id]
                // The action is rebuilt only when a key changes, and the routers and reachMap
                // holders are passed in but are not keys.
                val upgrade = remember(session, onUpgrade, repo, onOpen, router) {
                    routerUpgradeAction(router, session, onUpgrade, repo, onOpen, routers, reachMap)
                }
                val repair = remember(repo, onRepair, router) {
                    routerRepairAction(router, repo, onRepair)
                }
                val details = remember(repo, onDetails, router) {
                    routerDetailsAction(router, repo, onDetails)
                }
                val rename = remember(router) {
                    routerRenameAction(router, renameTarget)
                }
                val remove = remember(router) {
                    routerRemoveAction(router, removeTarget)
                }
                LauncherRouterCard(
                    router,
                    reach,
                    info,
                    upgrade,
                    repair,
                    details,
                    rename,
                    remove
                )
            }
        }
    }
}
