/*
 * Shows hotspot servers, active sessions and the hotspot user count from the router repository,
 * and lets the user toggle servers and disconnect sessions. A local reload function starts one
 * coroutine that fetches the three lists in turn and stores them in remembered state. Writing that
 * state recomposes the stat tiles and both cards. Every write action (switch, disconnect one,
 * disconnect all) calls the repository and, on success, calls reload so the screen matches the
 * router. Failures put their message into the shared error state shown under the header.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.HotspotActiveUser
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.components.JpStatTile
import com.obtelin.ticket.ui.components.JpStatusChip
import com.obtelin.ticket.ui.components.JpStatusKind
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing

import kotlinx.coroutines.launch

import org.koin.compose.koinInject

/**
 * Router table path used both to list servers and to update one server row by its id, so reads and
 * writes go to the same table.
 */
private const val HOTSPOT_PATH = "/ip/hotspot"

@Composable
fun HotspotScreen() {
    val repository: RouterRepository = koinInject()
    val scope = rememberCoroutineScope()
    // Each server is a raw string map; the keys read below are ".id", "disabled", "name",
    // "interface" and "profile".
    var servers by remember { mutableStateOf<List<Map<String, String>>>(emptyList()) }
    var active by remember { mutableStateOf<List<HotspotActiveUser>>(emptyList()) }
    var userCount by remember { mutableStateOf(0) }
    // Last failure message from any repository call; rendered in the error colour under the header
    // whenever it is non-null.
    var error by remember { mutableStateOf<String?>(null) }

    fun reload() {
        scope.launch {
            // The three calls run one after another in the same coroutine. Only a listTable
            // failure sets error; if activeUsers or hotspotUsers fail, their previous values stay
            // on screen.
            repository.listTable(HOTSPOT_PATH).onSuccess { servers = it; error = null }.onFailure { error = it.message }
            repository.activeUsers().onSuccess { active = it }
            // Only the size is kept, and it feeds the clients tile.
            repository.hotspotUsers().onSuccess { userCount = it.size }
        }
    }
    // The Unit key makes this run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { reload() }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.md)
    ) {
        JpScreenHeader(Strings.hotspotMgmt)
        error?.let { Text(it, color = androidx.compose.material3.MaterialTheme.colorScheme.error) }

        // Métriques
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs), verticalAlignment = Alignment.Top) {
            JpStatTile(Strings.activeSessionsLabel, active.size.toString(), modifier = Modifier.weight(1f), color = ObteLinColors.success)
            JpStatTile(Strings.clients, userCount.toString(), modifier = Modifier.weight(1f))
            JpStatTile(Strings.hotspotServers, servers.size.toString(), modifier = Modifier.weight(1f), color = ObteLinColors.magentaBright)
        }
        // Refers to the local reload, so a manual refresh takes exactly the same path as the first
        // load.
        OutlinedButton(onClick = ::reload, modifier = Modifier.fillMaxWidth(), shape = androidx.compose.material3.MaterialTheme.shapes.medium) { Text(Strings.refresh) }

        // Serveurs / interfaces hotspot avec toggle
        JpCard {
            JpSectionHeader(Strings.hotspotServers)
            if (servers.isEmpty()) Text(Strings.noData, color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant)
            servers.forEach { srv ->
                val id = srv[".id"] ?: return@forEach
                // Only the exact string "true" counts as disabled, so a missing key or any other
                // value shows the switch as on.
                val disabled = srv["disabled"] == "true"
                Row(Modifier.fillMaxWidth().padding(vertical = ObteLinSpacing.xxs), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(srv["name"] ?: "?", color = androidx.compose.material3.MaterialTheme.colorScheme.onSurface, fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold)
                        // Blank or missing parts are dropped. For example, interface "ether2" and
                        // profile "default" give "ether2  •  profil default", and with both absent
                        // the line is empty.
                        Text(listOfNotNull(srv["interface"]?.takeIf { it.isNotBlank() }, srv["profile"]?.let { "profil $it" }).joinToString("  •  "),
                            color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant, style = androidx.compose.material3.MaterialTheme.typography.bodySmall)
                    }
                    // Checked means enabled, and the lambda receives the new checked state. The
                    // switch has no local state, so it only moves once reload refreshes servers.
                    Switch(checked = !disabled, onCheckedChange = {
                        scope.launch {
                            // Turning the switch on writes disabled "no", and turning it off
                            // writes "yes". Success triggers a reload.
                            repository.setRow(HOTSPOT_PATH, id, mapOf("disabled" to if (it) "no" else "yes"))
                                .onSuccess { reload() }.onFailure { error = it.message }
                        }
                    })
                }
            }
        }

        // Sessions actives + déconnexion
        JpCard {
            JpSectionHeader(Strings.activeSessionsLabel)
            // The bulk button only appears when at least one session exists. Its label carries the
            // count, so with 3 sessions it ends in "(3)".
            if (active.isNotEmpty()) {
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            repository.disconnectAllActive().onSuccess { reload() }.onFailure { error = it.message }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().padding(bottom = ObteLinSpacing.xs),
                    shape = androidx.compose.material3.MaterialTheme.shapes.medium
                ) { Text("${Strings.disconnectAll} (${active.size})") }
            }
            if (active.isEmpty()) Text(Strings.noData, color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant)
            active.forEach { u ->
                Row(Modifier.fillMaxWidth().padding(vertical = ObteLinSpacing.xxs), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(u.user, color = androidx.compose.material3.MaterialTheme.colorScheme.onSurface, fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold)
                        // A blank address or uptime is dropped, and if both are blank the detail
                        // line is empty.
                        Text(listOfNotNull(u.address.ifBlank { null }, u.uptime.ifBlank { null }).joinToString("  •  "),
                            color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant, style = androidx.compose.material3.MaterialTheme.typography.bodySmall)
                    }
                    JpStatusChip(Strings.online, kind = JpStatusKind.Active)
                    // Disconnects by session id. On success the list is reloaded, so the row
                    // disappears only after the refresh returns.
                    TextButton(onClick = { scope.launch { repository.disconnectActiveUser(u.id).onSuccess { reload() }.onFailure { error = it.message } } }) {
                        Text(Strings.disconnect, color = androidx.compose.material3.MaterialTheme.colorScheme.error)
                    }
                }
            }
        }
    }
}
