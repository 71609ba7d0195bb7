/*
 * Builds the lazy-list item content for one router card. The index selects the router from items,
 * its reachability is looked up by id, and FleetRouterCardBody receives that router with all the
 * shared state and callbacks. The active router is drawn on the elevated surface colour, and every
 * other router is drawn on the normal surface colour.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterReachability
import com.obtelin.ticket.platform.ShareHelper
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.theme.ObteLinColors

/**
 * items[itemIndex] throws if the index is out of range, so the list must be built with the size of
 * this same items list.
 */
internal fun FleetRouterItem(items: List<RouterConfig>, activeId: MutableState<String?>, reachable: MutableState<Map<String, RouterReachability>>, repo: RouterRepository, scope: CoroutineScope, probeMutex: Mutex, session: CloudSession, onOpenDashboard: () -> Unit, routers: MutableState<List<RouterConfig>>, probing: MutableState<Boolean>, checked: MutableState<Int>, error: MutableState<String?>, onOpenRemote: () -> Unit, share: ShareHelper): @Composable LazyItemScope.(Int) -> Unit =
    { itemIndex: Int ->
            val r = items[itemIndex]
            val isActive = r.id == activeId.value
            val state = reachable.value[r.id]
            JpCard(containerColor = if (isActive) ObteLinColors.surfaceElevated else MaterialTheme.colorScheme.surface) {
                // state?.online is null when the router has no reachability entry, which keeps
                // "unknown" separate from offline; the full state is passed along as well.
                RouterCardContent(state?.online, r, state, isActive, repo, scope, probeMutex, session, onOpenDashboard, routers, activeId, probing, checked, error, reachable, onOpenRemote, share)
            }
        }
