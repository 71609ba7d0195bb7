/*
 * Renders a Compose screen for switching router monitoring on and off, choosing its polling
 * interval and reading the alerts the monitor produces. RouterMonitor and AppPreferences come from
 * Koin. The monitor's alerts, running and activePath flows are collected as state, so each
 * emission recomposes the list. The switch and slider write to the preferences, and the switch
 * also starts or stops the monitor. AlertCard draws each alert by mapping its kind to a label and
 * chip style, and formatAlertTime turns its timestamp into a short local date and time.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import com.obtelin.ticket.data.monitor.AlertKind
import com.obtelin.ticket.data.monitor.RouterAlert
import com.obtelin.ticket.data.monitor.RouterMonitor
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpStatusChip
import com.obtelin.ticket.ui.components.JpStatusKind
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinSpacing

import kotlin.math.roundToInt

import kotlinx.coroutines.launch
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

import org.koin.compose.koinInject

/** Monitoramento de roteadores + histórico de transições. */
@Composable
fun AlertsScreen() {
    val monitor: RouterMonitor = koinInject()
    val prefs: AppPreferences = koinInject()
    val scope = rememberCoroutineScope()
    // Both values are read from the preferences only on first composition; after that, the local
    // state and the preference are updated together in the callbacks below, so they stay equal
    // while the screen is shown.
    var enabled by remember { mutableStateOf(prefs.monitorEnabled) }
    var interval by remember { mutableStateOf(prefs.monitorIntervalSec) }
    // Each collected flow drives recomposition: a new alerts list rebuilds the history, and
    // running and activePath refresh the status row.
    val alerts by monitor.alerts.collectAsState()
    val running by monitor.running.collectAsState()
    val activePath by monitor.activePath.collectAsState()

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.md),
    ) {
        // ── Cabeçalho ──────────────────────────────────────────────────
        item {
            Text(
                text = Strings.alertsHistory,
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold,
            )
        }

        // ── Controles do monitoramento ─────────────────────────────────
        item {
            JpCard {
                Column(verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = Strings.alertsEnable,
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurface,
                                fontWeight = FontWeight.SemiBold,
                            )
                            Text(
                                text = Strings.alertsBody,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // The switch flips the local state and persists it before the coroutine
                        // runs, so the UI reflects the choice even while start or stop is still
                        // suspended.
                        Switch(
                            checked = enabled,
                            onCheckedChange = { on ->
                                enabled = on
                                prefs.monitorEnabled = on
                                scope.launch {
                                    // The scope handed to start is this screen's
                                    // rememberCoroutineScope, which Compose cancels when
                                    // AlertsScreen leaves the composition.
                                    if (on) monitor.start(scope) else monitor.stop()
                                }
                            },
                        )
                    }
                    Text(
                        text = Strings.alertsInterval(interval),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // With 18 inner stops plus the two ends there are 20 positions, spaced (300 −
                    // 15) / 19 = 15 apart. roundToInt rounds the snapped float before it is stored.
                    // The preference is written on every drag change, and this callback does not
                    // call the monitor.
                    Slider(
                        value = interval.toFloat(),
                        onValueChange = {
                            interval = it.roundToInt()
                            prefs.monitorIntervalSec = it.roundToInt()
                        },
                        valueRange = 15f..300f,
                        steps = 18, // 15→300 em passos de 15s
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm),
                    ) {
                        // The weight lets the running text take the free width, which keeps the
                        // path chip against the row's end.
                        Text(
                            text = Strings.alertsRunning(running),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.weight(1f),
                        )
                        // Caminho ativo (LAN/WAN).
                        activePath?.let { path ->
                            JpStatusChip(
                                label = if (path.equals("LAN", ignoreCase = true)) {
                                    // Only a case-insensitive "LAN" maps to the LAN label and
                                    // Active style. Any other non-null value, such as "wan" or an
                                    // unexpected string, is shown as WAN with the Scheduled style.
                                    // A null path hides the chip entirely.
                                    Strings.pathLan
                                } else {
                                    Strings.pathWan
                                },
                                kind = if (path.equals("LAN", ignoreCase = true)) {
                                    JpStatusKind.Active
                                } else {
                                    JpStatusKind.Scheduled
                                },
                            )
                        }
                    }
                }
            }
        }

        // ── Status do último verificar-internet ────────────────────────
        item {
            // This picks the first internet-up or internet-down entry in list order, so the same
            // alert also appears again in the history below. When there is none, the item is still
            // present but emits nothing.
            val webInternet = alerts.firstOrNull {
                it.kind == AlertKind.INTERNET_DOWN || it.kind == AlertKind.INTERNET_UP
            }
            if (webInternet != null) {
                AlertCard(webInternet)
            }
        }

        // ── Histórico ──────────────────────────────────────────────────
        if (alerts.isEmpty()) {
            // An empty history is replaced by a single centred placeholder text instead of an
            // empty list.
            item {
                Text(
                    text = Strings.alertsEmpty,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(ObteLinSpacing.lg),
                )
            }
        } else {
            // LazyColumn keys must be unique, so the list must not hold two alerts with the same
            // router id, millisecond and kind. For example, router "r1" going offline at 1000 ms
            // gets the key "r1-1000-OFFLINE".
            items(alerts, key = { it.routerId + "-" + it.epochMs + "-" + it.kind }) { alert ->
                AlertCard(alert = alert)
            }
        }
    }
}

@Composable
private fun AlertCard(alert: RouterAlert) {
    // The when is used as an expression without an else branch, so adding a new AlertKind will not
    // compile until it is mapped here. A WAN path change uses the Completed style here, while the
    // header chip uses Scheduled for WAN.
    val (label, kind) = when (alert.kind) {
        AlertKind.OFFLINE -> Strings.alertKindOffline to JpStatusKind.Error
        AlertKind.ONLINE -> Strings.alertKindOnline to JpStatusKind.Active
        AlertKind.PATH_LAN -> Strings.alertKindLan to JpStatusKind.Active
        AlertKind.PATH_WAN -> Strings.alertKindWan to JpStatusKind.Completed
        // Internet perdeu/voltou.
        AlertKind.INTERNET_DOWN -> Strings.alertKindInetDown to JpStatusKind.Error
        AlertKind.INTERNET_UP -> Strings.alertKindInetUp to JpStatusKind.Active
    }
    JpCard {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = alert.routerName,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                )
                // A blank detail, including one that is only whitespace, skips the line, so the
                // card shows just the router name and time.
                if (alert.detail.isNotBlank()) {
                    Text(
                        text = alert.detail,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Text(
                    text = formatAlertTime(alert.epochMs),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            JpStatusChip(label = label, kind = kind)
        }
    }
}

private fun formatAlertTime(epochMs: Long): String {
    // The timestamp is converted in the device's current time zone, so the same alert can show a
    // different time after that zone changes.
    val local = Instant.fromEpochMilliseconds(epochMs).toLocalDateTime(TimeZone.currentSystemDefault())
    // two left-pads to two digits, so 5 becomes "05", while values that already have two digits
    // are unchanged.
    fun two(v: Int) = v.toString().padStart(2, '0')
    // The format is day/month hour:minute with no year or seconds. For example, epochMs 0 in a UTC
    // zone gives "01/01 00:00".
    return "${two(local.dayOfMonth)}/${two(local.monthNumber)} ${two(local.hour)}:${two(local.minute)}"
}
