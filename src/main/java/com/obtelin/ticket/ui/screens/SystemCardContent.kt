/*
 * Shows the system utilization card: a title, a row of three gauges for CPU, memory and disk, and
 * a button that calls `onOpenMonitor`. Unlike the router card, it takes a plain `SystemResource`
 * and draws it as given.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.obtelin.ticket.domain.model.SystemResource
import com.obtelin.ticket.ui.components.GaugeSpec
import com.obtelin.ticket.ui.components.JpGaugeRow
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinSpacing

/** System utilization card. */
@Composable
internal fun ColumnScope.SystemCardContent(
    resource: SystemResource,
    onOpenMonitor: () -> Unit,
) {
    Text(
        Strings.system,
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold,
    )
    // Each gauge gets its percentage divided by 100 as a fraction plus the raw value as its label,
    // e.g. CPU load 45 gives 0.45 and "45%".
    JpGaugeRow(
        gauges = listOf(
            GaugeSpec(resource.cpuLoadPercent / 100f, Strings.cpu, "${resource.cpuLoadPercent}%"),
            GaugeSpec(resource.usedMemoryPercent / 100f, Strings.memory, "${resource.usedMemoryPercent}%"),
            GaugeSpec(resource.usedHddPercent / 100f, Strings.disk, "${resource.usedHddPercent}%"),
        ),
        modifier = Modifier.padding(top = ObteLinSpacing.sm),
    )
    OutlinedButton(
        onClick = onOpenMonitor,
        modifier = Modifier.padding(top = ObteLinSpacing.sm),
        content = { monitorButtonLabel() },
    )
}
