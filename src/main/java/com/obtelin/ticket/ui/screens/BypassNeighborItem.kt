/*
 * Builds the composable row for one neighbor device in a lazy list. It takes the row's text and
 * accent colour from the neighbor's fields and hands the per-device buttons to NeighborActions,
 * along with the shared scope, service and state holders.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.hotspot.BypassService
import com.obtelin.ticket.ui.theme.ObteLinColors

import kotlinx.coroutines.CoroutineScope

fun bypassNeighborItem(
    items: List<BypassService.Neighbor>,
    scope: CoroutineScope,
    svc: BypassService,
    busy: MutableState<String?>,
    message: MutableState<Pair<Boolean, String>?>,
    loading: MutableState<Boolean>,
    status: MutableState<BypassService.Status?>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val n = items[index]
    DeviceRow(
        title = n.identity.ifBlank { n.board.ifBlank { n.mac } },
        subtitle = listOf(n.ip, n.platform, n.board, n.iface, n.mac)
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(" · "),
        accent = if (n.bypassed) ObteLinColors.success else ObteLinColors.cyan,
        actions = { NeighborActions(n, scope, svc, busy, message, loading, status) },
    )
}
