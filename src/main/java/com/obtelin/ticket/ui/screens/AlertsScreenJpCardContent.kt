/*
 * Renders a notification card's content inside a column: a monitoring on/off switch, chips showing
 * whether monitoring runs and which network path is active, a row of check-interval choices, and a
 * test button. Every control writes to both the passed-in Compose state and AppPreferences, and
 * the switch and interval chips also drive RouterMonitor and the background scheduler.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.obtelin.ticket.data.monitor.RouterMonitor
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.platform.scheduleBackgroundMonitoring
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.components.JpStatusChip
import com.obtelin.ticket.ui.components.JpStatusKind
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinSpacing

import kotlinx.coroutines.CoroutineScope

/**
 * The enabled and interval states are written by this card, while running and path are read-only
 * here and recompose the chips when their owner changes them.
 */
class AlertsScreenJpCardContent(
    private val monitor: RouterMonitor,
    private val prefs: AppPreferences,
    private val scope: CoroutineScope,
    private val enabled: MutableState<Boolean>,
    private val running: State<Boolean>,
    private val path: State<String>,
    private val interval: MutableState<Int>,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(p1: ColumnScope) {
        // Enable toggle
          Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
          ) {
            // The weight makes the label column take the remaining row width, which keeps the
            // switch pinned to the end.
            Column(modifier = Modifier.weight(1f)) {
              Text(
                Strings.notificationsLabel,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurface,
              )
              Text(
                Strings.pathKeeperHint,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
              )
            }
            // Toggling writes the UI state and the stored preference. Only turning it on calls
            // monitor.start and schedules background work.
            Switch(
              checked = enabled.value,
              onCheckedChange = { on ->
                enabled.value = on
                prefs.monitorEnabled = on
                if (on) {
                  monitor.start(scope)
                  // Integer division turns seconds into whole minutes, so 300 gives 5 and 60 gives
                  // 1, while 15 or 30 gives 0.
                  scheduleBackgroundMonitoring(prefs.monitorIntervalSec / 60)
                } else {
                  monitor.stop()
                }
              },
            )
          }

          Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            // Shows the active style only while running is true. Otherwise it falls back to the
            // neutral disable label.
            JpStatusChip(
              label = if (running.value) Strings.autoPathOn else Strings.disable,
              status = if (running.value) JpStatusKind.Active else JpStatusKind.Neutral,
            )
            // Only the exact strings "lan" and "wan" get their own label and style. Any other
            // value, including an empty string, shows the offline label with the error style.
            JpStatusChip(
              label = when (path.value) {
                "lan" -> Strings.localMode
                "wan" -> Strings.remoteMode
                else -> Strings.offlineStatus
              },
              status = when (path.value) {
                "lan" -> JpStatusKind.Active
                "wan" -> JpStatusKind.Completed
                else -> JpStatusKind.Error
              },
            )
          }

          JpSectionHeader(Strings.checkInterval)
          Row(horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs), verticalAlignment = Alignment.Top) {
            // The choices are in seconds. A chip is selected only when interval equals it exactly,
            // so a stored value outside this list leaves every chip unselected.
            listOf(15, 30, 60, 300).forEach { sec ->
              FilterChip(
                selected = interval.value == sec,
                onClick = {
                  interval.value = sec
                  prefs.monitorIntervalSec = sec
                  if (running.value) {
                    // The monitor is restarted only if it is already running, so picking an
                    // interval never starts a stopped monitor. The preference is written before
                    // this restart.
                    monitor.stop()
                    monitor.start(scope)
                  }
                  if (enabled.value) {
                    scheduleBackgroundMonitoring(sec / 60)
                  }
                },
                label = { Text(when (sec) {
                  // 15 and 30 are shown in seconds, 60 and 300 in minutes, so the else branch is
                  // never reached for this list.
                  15 -> "15 ${Strings.intervalS}"
                  30 -> "30 ${Strings.intervalS}"
                  60 -> "1 ${Strings.intervalM}"
                  300 -> "5 ${Strings.intervalM}"
                  else -> "${sec}s"
                }) },
              )
            }
          }

          // The click only calls monitor.emitTest and changes no state in this card.
          OutlinedButton(
            onClick = { monitor.emitTest() },
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
          ) { Text(Strings.tr("Tester une alerte", "Test alert")) }
    }
}
