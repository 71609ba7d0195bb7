/*
 * Renders the router-health section inside a column: a header row with a refresh button, then
 * either a no-data line or three usage gauges followed by board, version, uptime and memory text.
 * The refresh button passes every state holder it received, unchanged, to loadHealth. The body
 * itself only reads health.value, so it recomposes whenever that state changes.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.SystemResource
import com.obtelin.ticket.ui.components.GaugeSpec
import com.obtelin.ticket.ui.components.JpGaugeRow
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.i18n.Strings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

@Composable
internal fun ColumnScope.RemoteAccessHealthContent(
    repository: RouterRepository,
    scope: CoroutineScope,
    activating: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    credBusy: MutableState<Boolean>,
    healthJob: MutableState<Job?>,
    health: MutableState<SystemResource?>
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically) {
        JpSectionHeader(Strings.routerHealth)
        // The button hands over the same MutableState objects the caller owns, so any flag, job or
        // result that loadHealth sets is seen by the caller's screen too.
        OutlinedButton(
            onClick = { loadHealth(repository, scope, activating, busy, credBusy, healthJob, health) },
            shape = MaterialTheme.shapes.medium
        ) { Text(Strings.refresh) }
    }
    // A MutableState property cannot be smart-cast, so the value is read once into a local to give
    // the else branch a non-null snapshot.
    val h = health.value
    if (h == null) {
        Text(Strings.noData, color = MaterialTheme.colorScheme.onSurfaceVariant)
    } else {
        // Each percentage is divided by 100f to get a 0-to-1 gauge fraction while the label keeps
        // the raw number; for example, a CPU load of 37 gives 0.37f and "37%".
        JpGaugeRow(
            listOf(
                GaugeSpec(h.cpuLoadPercent / 100f, Strings.cpu, "${h.cpuLoadPercent}%"),
                GaugeSpec(h.usedMemoryPercent / 100f, Strings.memory, "${h.usedMemoryPercent}%"),
                GaugeSpec(h.usedHddPercent / 100f, Strings.disk, "${h.usedHddPercent}%")
            )
        )
        // Falls back to a generic label when the router reports no board name
        Text(
            "${h.boardName.ifBlank { "MikroTik" }} • RouterOS ${h.version}",
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // Used memory is derived as total minus free; for example, a total of 1000 with 400 free
        // passes 600 and 1000 to formatBytes.
        Text(
            "${Strings.uptime}: ${h.uptime}  •  ${Strings.memory}: ${formatBytes(h.totalMemory - h.freeMemory)} / ${formatBytes(h.totalMemory)}",
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
