/*
 * Renders the monitoring controls card and links each control to the monitor, saved preferences
 * and the caller's state holders. Toggling the switch or editing the interval first writes the
 * local state so the UI updates at once, then launches a save to preferences in the given scope.
 * The running state hides or shows a checking line and disables the check button. Pressing the
 * button launches monitor.checkNow() in that same scope.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.data.monitor.RouterMonitor
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.i18n.Strings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The monitoring card: an on/off switch, polling controls and a check button.
 */
@Composable
internal fun AlertsItemCard(
    monitor: RouterMonitor,
    prefs: AppPreferences,
    scope: CoroutineScope,
    enabled: MutableState<Boolean>,
    running: State<Boolean>,
    path: State<String>,
    interval: MutableState<Int>,
) {
    JpCard {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The fixed 34dp box keeps the switch column a constant width, so the description
                // column starts at the same place whatever the switch measures.
                androidx.compose.foundation.layout.Box(modifier = Modifier.width(34.dp)) {
                    // Local state is set before the coroutine starts, so the switch flips at once
                    // even if saving to preferences is slow.
                    Switch(
                        checked = enabled.value,
                        onCheckedChange = {
                            enabled.value = it
                            scope.launch { prefs.monitoringEnabled.set(it) }
                        },
                    )
                }
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(Strings.monitorDescription, style = MaterialTheme.typography.bodySmall)
                    if (running.value) {
                        Spacer(Modifier.width(4.dp))
                        // The label is Russian only when the simple class name of the object from
                        // Strings.get() contains the lowercase substring "ru". Otherwise it is
                        // English.
                        Text(
                            if (Strings.get().let { it.javaClass.simpleName.contains("ru") }) "Проверяю…"
                            else "Checking…",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.tertiary,
                        )
                    }
                }
            }

            DetailRow(
                label = Strings.monitorPath,
                value = path.value,
            )
            Spacer(Modifier.height(4.dp))
            // Only the saved value is clamped to 2..60. The field keeps the raw input, so typing
            // 90 shows 90 but saves 60, and typing 0 saves 2.
            IntervalField(
                value = interval.value,
                onValueChange = {
                    interval.value = it
                    scope.launch { prefs.monitorIntervalSec.set(it.coerceIn(2, 60)) }
                },
                label = Strings.pollIntervalSec,
            )

            // The button stays disabled while running is true, so this card cannot start a second
            // check while one is in progress.
            Button(
                onClick = { scope.launch { monitor.checkNow() } },
                enabled = !running.value,
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.large,
            ) {
                Icon(Icons.Filled.Refresh, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text(Strings.checkNow)
            }
        }
    }
}
