/*
 * Renders the router resource card's body inside the caller's Column: a header with icon, identity
 * and version/board line, three usage gauges, an uptime line and two buttons. All figures come
 * from the SystemResource passed in. The MutableState holders belong to the caller. The reload
 * button reads loading and hands loading, error, repository and devices to reloadDevices in the
 * supplied scope, while the reboot button only writes confirmReboot.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import zenrolia.composeapp.generated.resources.Res
import zenrolia.composeapp.generated.resources.ic_router
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.NetDevice
import com.obtelin.ticket.domain.model.SystemResource
import com.obtelin.ticket.ui.components.GaugeSpec
import com.obtelin.ticket.ui.components.JpGaugeRow
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.compose.resources.painterResource

/**
 * Content of the router resource card: identity, gauges, uptime and device actions.
 * The reboot action is shown but kept disabled.
 */
@Composable
internal fun ColumnScope.MonitorResourceCardContent(
    resource: SystemResource,
    scope: CoroutineScope,
    repository: RouterRepository,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    devices: MutableState<List<NetDevice>>,
    confirmReboot: MutableState<Boolean>
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm)
    ) {
        // Decorative icon with a null contentDescription, so accessibility services skip it and
        // the identity text carries the meaning.
        Icon(
            painter = painterResource(Res.drawable.ic_router),
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = ObteLinColors.cyan
        )
        // weight(1f) gives the text column all width left after the 28 dp icon and spacing, so a
        // long identity wraps instead of pushing the icon out.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = resource.identity,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )
            Text(
                text = "RouterOS ${resource.version}  •  ${resource.boardName}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
    // Each percent becomes a gauge fraction by dividing by 100f, for example a CPU load of 42
    // gives 0.42, while the value label keeps the raw figure as "42%"; nothing here clamps values
    // outside 0..100.
    JpGaugeRow(
        gauges = listOf(
            GaugeSpec(
                fraction = resource.cpuLoadPercent / 100f,
                label = Strings.cpu,
                value = "${resource.cpuLoadPercent}%"
            ),
            GaugeSpec(
                fraction = resource.usedMemoryPercent / 100f,
                label = Strings.memory,
                value = "${resource.usedMemoryPercent}%"
            ),
            GaugeSpec(
                fraction = resource.usedHddPercent / 100f,
                label = Strings.disk,
                value = "${resource.usedHddPercent}%"
            )
        ),
        modifier = Modifier.padding(top = ObteLinSpacing.xs)
    )
    Text(
        text = "${Strings.uptime}: ${resource.uptime}",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
    // Both buttons use weight(1f), so they split the row width equally.
    Row(
        horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs),
        verticalAlignment = Alignment.Top
    ) {
        // Reading loading.value here makes the button recompose when that shared state changes,
        // and it is disabled whenever the state reports true, the same state object handed to
        // reloadDevices.
        OutlinedButton(
            onClick = { reloadDevices(scope, loading, error, repository, devices) },
            modifier = Modifier.weight(1f),
            enabled = !loading.value,
            shape = MaterialTheme.shapes.medium
        ) {
            Text(Strings.reload)
        }
        // The click would only set confirmReboot to true for the caller to act on; with enabled
        // set to false the handler is not invoked.
        OutlinedButton(
            onClick = { confirmReboot.value = true },
            modifier = Modifier.weight(1f),
            enabled = false,
            shape = MaterialTheme.shapes.medium
        ) {
            Text(Strings.reboot)
        }
    }
}
