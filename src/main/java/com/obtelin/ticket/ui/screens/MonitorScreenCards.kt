/*
 * The cards of MonitorScreen: router resources with reload and reboot buttons, the summed traffic
 * chart, the interface list with an on/off switch per interface, the live hotspot sessions with a
 * disconnect button, and one row of the mini device list.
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
internal fun ResourceCard(
    resource: SystemResource?,
    loading: Boolean,
    error: String?,
    onReloadDevices: () -> Unit,
    onReboot: () -> Unit,
) {
    JpCard(containerColor = ObteLinColors.surfaceElevated) {
        // Until the first read, only the buttons and the error show.
        resource?.let { res ->
            Text(res.identity, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            Text("RouterOS ${res.version}  •  ${res.boardName}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            JpGaugeRow(
                gauges = listOf(
                    GaugeSpec(fraction = res.cpuLoadPercent / 100f, label = Strings.cpu, value = "${res.cpuLoadPercent}%"),
                    GaugeSpec(fraction = res.usedMemoryPercent / 100f, label = Strings.memory, value = "${res.usedMemoryPercent}%"),
                    GaugeSpec(fraction = res.usedHddPercent / 100f, label = Strings.disk, value = "${res.usedHddPercent}%"),
                ),
            )
            Text("${Strings.uptime}: ${res.uptime}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs)) {
            OutlinedButton(onClick = onReloadDevices, modifier = Modifier.weight(1f), enabled = !loading) { Text(Strings.reload) }
            OutlinedButton(onClick = onReboot, modifier = Modifier.weight(1f)) { Text(Strings.reboot) }
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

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
internal fun InterfacesCard(interfaces: List<IfaceRow>, scope: CoroutineScope, repository: RouterRepository, error: String?) {
    JpCard {
        JpSectionHeader("${Strings.interfaces} (${interfaces.size})")
        interfaces.forEach { nic ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs), verticalAlignment = Alignment.CenterVertically) {
                    StatusDot(
                        when {
                            nic.disabled -> ObteLinColors.textMuted
                            nic.running -> ObteLinColors.success
                            else -> ObteLinColors.error
                        },
                    )
                    Column {
                        Text(nic.name, fontWeight = FontWeight.SemiBold)
                        Text("↓ ${formatBytes(nic.down)}/s   ↑ ${formatBytes(nic.up)}/s", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                // The next poll shows the new state.
                Switch(
                    checked = !nic.disabled,
                    onCheckedChange = { enable -> scope.launch { repository.setRow("/interface", nic.id, mapOf("disabled" to if (enable) "no" else "yes")) } },
                )
            }
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    }
}

@Composable
internal fun HotspotSessionsCard(sessions: List<HotspotActiveUser>, scope: CoroutineScope, repository: RouterRepository) {
    JpCard {
        JpSectionHeader("Sessions hotspot (${sessions.size})")
        sessions.forEach { s ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(s.user, fontWeight = FontWeight.SemiBold)
                    Text("${s.address}  •  ${s.uptime}  •  ↓${formatBytes(s.bytesIn)} ↑${formatBytes(s.bytesOut)}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                TextButton(onClick = { scope.launch { repository.disconnectActiveUser(s.id) } }) { Text(Strings.tr("Déconnecter", "Disconnect")) }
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
