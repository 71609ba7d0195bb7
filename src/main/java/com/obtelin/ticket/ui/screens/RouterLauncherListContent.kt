/*
 * Renders the router launcher as one lazy column driven by shared mutable state: a loading panel
 * while a check runs, a search box once there are two or more routers, a placeholder when nothing
 * matches, then one item per matching router. The query and filter states decide which routers are
 * shown. The repository, callbacks and the remaining states are passed on to each item.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterModelCatalog
import com.obtelin.ticket.domain.model.RouterReachability
import com.obtelin.ticket.ui.theme.ObteLinSpacing

@Composable
internal fun BoxScope.RouterLauncherListContent(
    query:        MutableState<String>,
    filter:       MutableState<String>,
    session:      CloudSession,
    onUpgrade:    () -> Unit,
    repo:         RouterRepository,
    onOpen:       (Boolean) -> Unit,
    onRepair:     () -> Unit,
    onDetails:    () -> Unit,
    loading:      MutableState<Boolean>,
    reachMap:     MutableState<Map<String, RouterReachability>>,
    routers:      MutableState<List<RouterConfig>>,
    infoMap:      MutableState<Map<String, LauncherInfo>>,
    renameTarget: MutableState<RouterConfig?>,
    removeTarget: MutableState<RouterConfig?>,
) {
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = ObteLinSpacing.screen),
        contentPadding = PaddingValues(
            vertical = ObteLinSpacing.md,
        ),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm),
    ) {
            // The panel counts routers whose reachability entry is online against the full
            // unfiltered list, so 3 online routers out of 5 shows 3 of 5 whatever the search says.
            if (loading.value) item(key = "launcher-loading") {
                LauncherLoadingPanel(
                    reachable = reachMap.value.count { (_, r) -> r.online },
                    total = routers.value.size,
                )
            }

            // With zero or one router there is nothing to search, so the box is left out.
            if (routers.value.size > 1) item(key = "launcher-search") {
                LauncherSearch(query, filter)
            }

            // Recomputed on each recomposition of the list content from the current query, filter
            // and reachability map.
            val visible = routers.value.filter { r ->
                val q = query.value.trim()
                // A blank query matches every router; otherwise a case-insensitive substring hit
                // in any of the six fields counts, so "hap" matches a router whose catalog
                // commercial name contains "hAP" even when its label does not.
                val matchesQuery = q.isBlank() ||
                    listOf(
                        r.displayLabel(),
                        r.identityName,
                        r.host,
                        r.boardName,
                        r.serialNumber,
                        RouterModelCatalog.describe(r.boardName).commercialName,
                    ).any { it.contains(q, ignoreCase = true) }
                // Routers without a known reachability are hidden by both status filters
                val matchesStatus = when (filter.value) {
                    "ON" -> reachMap.value[r.id]?.online == true
                    "OFF" -> reachMap.value[r.id]?.online == false
                    else -> true
                }
                matchesQuery && matchesStatus
            }

            // Also shown when the router list itself is empty, so it can appear under the loading
            // panel.
            if (visible.isEmpty()) item(key = "launcher-none") {
                LauncherNone()
            }

            // Keys are router ids, so ids must be unique in the list, because Compose rejects
            // duplicate keys in a lazy list.
            items(visible.size, key = { visible[it].id }) { i ->
            LauncherItem(
                visible[i], session, onUpgrade, repo, onOpen, onRepair, onDetails,
                reachMap, infoMap, routers, renameTarget, removeTarget,
            )
            }
    }
}
