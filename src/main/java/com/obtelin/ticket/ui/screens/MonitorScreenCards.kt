/*
 * Cards of MonitorScreen that have no part of their own: the summed traffic chart, the live hotspot
 * sessions with a disconnect button (disconnectAndRefreshSessions), and one row of the mini device
 * list; with the helpers the resource and interface cards call (reloadDevices, disconnectSession).
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.HotspotActiveUser
import com.obtelin.ticket.domain.model.NetDevice
import com.obtelin.ticket.domain.model.SystemResource
import com.obtelin.ticket.ui.components.GaugeSpec
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpGaugeRow
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.components.LiveSparkline
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun TrafficChart(down: List<Long>, up: List<Long>, sessions: List<HotspotActiveUser>) {
    JpCard {
        JpSectionHeader("Trafic")
        // The last point of each history is the current rate.
        Text(
            "↓ ${formatBytes(down.lastOrNull() ?: 0L)}/s   ↑ ${formatBytes(up.lastOrNull() ?: 0L)}/s   •  ${sessions.size} sessions",
            style = MaterialTheme.typography.bodySmall,
        )
        LiveSparkline(down, up, height = 120.dp)
    }
}

@Composable
internal fun HotspotSessionsCard(sessionsState: MutableState<List<HotspotActiveUser>>, scope: CoroutineScope, repository: RouterRepository) {
    val sessions = sessionsState.value
    JpCard {
        JpSectionHeader("Sessions hotspot (${sessions.size})")
        sessions.forEach { s ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(s.user, fontWeight = FontWeight.SemiBold)
                    Text("${s.address}  •  ${s.uptime}  •  ↓${formatBytes(s.bytesIn)} ↑${formatBytes(s.bytesOut)}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                TextButton(onClick = { scope.launch { disconnectAndRefreshSessions(repository, s, sessionsState) } }) { Text(Strings.tr("Déconnecter", "Disconnect")) }
            }
        }
    }
}

@Composable
internal fun DeviceRow(device: NetDevice) {
    JpCard {
        Text("${deviceEmoji(device.type)}  ${device.name.ifBlank { device.ip }}", fontWeight = FontWeight.SemiBold)
        Text("${deviceLabel(device.type)}  •  ${device.ip}  •  ${device.mac}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** Reloads the device list into [devices]; a failure keeps the list and shows its message unless one is shown. */
internal fun reloadDevices(scope: CoroutineScope, loading: MutableState<Boolean>, error: MutableState<String?>, repository: RouterRepository, devices: MutableState<List<NetDevice>>) {
    loading.value = true
    error.value = null
    scope.launch {
        repository.discoverDevices()
            .onSuccess { devices.value = it }
            .onFailure { e -> if (error.value == null) error.value = e.message }
        loading.value = false
    }
}

/** Switches interface [nic] on ([enable]) or off; the next poll shows its new state. */
internal suspend fun disconnectSession(repo: RouterRepository, nic: IfaceRow, enable: Boolean, error: MutableState<String?>) {
    repo.setRow("/interface", nic.id, mapOf("disabled" to if (enable) "no" else "yes")).onFailure { error.value = it.message }
}
