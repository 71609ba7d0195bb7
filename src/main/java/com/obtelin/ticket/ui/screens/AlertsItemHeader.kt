/*
 * Draws the alerts section header, which shows the alert count with a button beside it that clears
 * every alert on the monitor. The count is read from the alerts state, so it updates when the
 * monitor's list changes.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ClearAll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.data.monitor.RouterAlert
import com.obtelin.ticket.data.monitor.RouterMonitor
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.i18n.Strings

@Composable
internal fun AlertsItemHeader(monitor: RouterMonitor, alerts: State<List<RouterAlert>>) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title is the alerts label followed by the count in parentheses, for example three
        // alerts give the label plus "(3)". Weight 1f lets the title take the leftover width, so
        // the button stays at the right edge.
        JpSectionHeader("${Strings.alerts} (${alerts.value.size})", modifier = Modifier.weight(1f))
        // clearAlerts is called straight from the click, with no coroutine. The header only
        // changes once the alerts state it reads is updated.
        OutlinedButton(
            onClick = { monitor.clearAlerts() },
            shape = MaterialTheme.shapes.medium,
        ) {
            Icon(Icons.Filled.ClearAll, contentDescription = null)
            Spacer(Modifier.width(6.dp))
            Text(Strings.clearAlerts)
        }
    }
}
