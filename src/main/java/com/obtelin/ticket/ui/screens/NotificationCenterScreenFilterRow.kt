package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.ui.theme.ObteLinSpacing

/**
 * Horizontally scrolling row of router filter chips: one chip clearing the filter,
 * then one chip per router showing how many feed items arrived after [lastSeen].
 */
@Composable
internal fun LazyItemScope.NotificationCenterScreenFilterRow(
    routerFilterDelegate: MutableState<String?>,
    routers: List<RouterConfig>,
    feed: List<FeedItem>,
    lastSeen: Long,
) {
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState(0)),
        horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs),
    ) {
        FilterChip(
            selected = routerFilterDelegate.value == null,
            onClick = { routerFilterDelegate.value = null },
            label = { Text("All") },
        )
        for (config in routers) {
            val count =
                feed.count { item ->
                    item.routerId == config.id && item.at > lastSeen
                }
            FilterChip(
                selected = routerFilterDelegate.value == config.id,
                // Tapping the selected router again clears the filter
                onClick = {
                    routerFilterDelegate.value =
                        if (routerFilterDelegate.value == config.id) null else config.id
                },
                label = { Text("${config.name} ($count)") },
            )
        }
    }
}
