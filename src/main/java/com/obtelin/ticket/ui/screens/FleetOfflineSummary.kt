/*
 * Shows the fleet's offline summary from the shared reachability map as three texts: the offline
 * count, the offline label, and how many routers have no reachability entry yet.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

import com.obtelin.ticket.domain.model.RouterReachability
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors

@Composable
internal fun FleetOfflineSummary(total: Int, reachable: MutableState<Map<String, RouterReachability>>) {
    // Only routers present in the map with online false are counted, so routers that have no entry
    // yet are never counted as offline.
    Text(reachable.value.count { !it.value.online }.toString(), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, color = ObteLinColors.error)
    Text(Strings.offline, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
    // The unknown count is total minus the number of map entries. For example, a total of 10 with
    // 7 entries shows "3 inconnus".
    Text("${total - reachable.value.size} inconnus", style = MaterialTheme.typography.labelSmall)
}
