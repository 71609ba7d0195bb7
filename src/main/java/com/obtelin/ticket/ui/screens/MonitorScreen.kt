/*
 * Renders a router monitoring screen that polls the injected RouterRepository in a loop and turns
 * raw counters into rates for display. A one-shot effect fills the device list, while a second
 * effect repeatedly reads system resources, the interface table and hotspot sessions, storing each
 * result in remembered Compose state that the LazyColumn reads on recomposition. Interface byte
 * counters are kept between polls in a loop-local map, so each row carries a per-second rate, and
 * the summed rates feed two rolling histories of at most 40 points. Failures from both effects
 * share one error slot, and reboot goes through a confirmation dialog before the repository call.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.DeviceType
import com.obtelin.ticket.domain.model.HotspotActiveUser
import com.obtelin.ticket.domain.model.NetDevice
import com.obtelin.ticket.domain.model.SystemResource
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import org.koin.compose.koinInject

/**
 * Mikrotik-Monitoring: Ressourcen, Traffic-Verlauf, Interfaces, Hotspot-Sessions
 * und darunter eine Mini-Geräteliste.
 *
 * Refresh adaptiv: 5 s remote, 2,5 s LAN. Verlauf 40 Punkte.
 */

internal data class IfaceRow(
    val id: String,
    val name: String,
    val type: String,
    val running: Boolean,
    val disabled: Boolean,
    val down: Long,
    val up: Long,
)

/** Geräteliste einmalig laden, Werte adaptiv aktualisieren (5 s remote / 2,5 s LAN). */
@Composable
fun MonitorScreen(onBack: () -> Unit = {}) {
    val repository = koinInject<RouterRepository>()
    // This composition-bound scope runs device reloads, the reboot and the card actions passed
    // below, and its coroutines are cancelled when the screen leaves composition.
    val ui = androidx.compose.runtime.rememberCoroutineScope()

    // Ladezustand und Fehler der Geräteliste
    var devicesLoading by remember { mutableStateOf(false) }
    // Holds only the first failure message. Later failures from the polling loop or a reload do
    // not overwrite it until reloadDevices clears it.
    var devicesError by remember { mutableStateOf<String?>(null) }

    var systemResource: SystemResource? by remember { mutableStateOf(null) }
    var interfaces by remember { mutableStateOf<List<IfaceRow>>(emptyList()) }
    var hotspotSessions by remember { mutableStateOf<List<HotspotActiveUser>>(emptyList()) }
    var devices by remember { mutableStateOf<List<NetDevice>>(emptyList()) }
    // Rolling histories of summed interface rates, appended once per poll and read by
    // TrafficChart.
    var totalDown by remember { mutableStateOf<List<Long>>(emptyList()) }
    var totalUp by remember { mutableStateOf<List<Long>>(emptyList()) }
    var showRebootConfirm by remember { mutableStateOf(false) }

    // Clears the error and sets loading before launching, so the status dot and ResourceCard
    // switch at once. Loading is reset after the call whether it succeeds or fails, and a failure
    // keeps the previous device list.
    fun reloadDevices() {
        devicesLoading = true
        devicesError = null
        ui.launch {
            repository.discoverDevices()
                .onSuccess { devices = it }
                .onFailure { e -> if (devicesError == null) devicesError = e.message }
            devicesLoading = false
        }
    }

    // Geräteliste einmalig nach Start laden.
    LaunchedEffect(Unit) { reloadDevices() }

    // Adaptiver Refresh: alle 5 s remote, 2,5 s LAN.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        // Holds the last raw rx and tx counters and the epoch millis of that reading, keyed by
        // interface name. It lives only as long as this effect, so rates restart from zero if the
        // effect restarts.
        val prevBps = hashMapOf<String, Triple<Long, Long, Long>>()
        // The requests in each pass run one after another, so the real period is the delay below
        // plus the time the calls take.
        while (true) {
            repository.systemResource()
                .onSuccess { systemResource = it }
                .onFailure { e -> if (devicesError == null) devicesError = e.message }

            // Bytezähler seit der letzten Abfrage in Raten (Byte/s) umrechnen.
            repository.listTableFields(
                "/interface",
                listOf("name", "type", "running", "disabled", "rx-byte", "tx-byte"),
            ).onSuccess { raw ->
                val now = kotlinx.datetime.Clock.System.now().toEpochMilliseconds()
                // Rows without a name are dropped because the name keys prevBps. If the request
                // fails, interfaces keeps the previous rows.
                interfaces = raw.mapNotNull { m ->
                    val name = m["name"] ?: return@mapNotNull null
                    // Missing or non-numeric counters count as 0.
                    val rxB = (m["rx-byte"] ?: "0").toLongOrNull() ?: 0L
                    val txB = (m["tx-byte"] ?: "0").toLongOrNull() ?: 0L
                    // The rate is the counter delta scaled to one second. For example, rx
                    // 1,000,000 earlier and 1,600,000 read 2,000 ms later gives 600,000 × 1000 /
                    // 2000 = 300,000 B/s. dt is at least 1 ms, so there is no division by zero. A
                    // counter that went down gives a negative delta, which is clamped to 0. An
                    // interface seen for the first time reports 0 in both directions.
                    val (rxBps, txBps) = prevBps[name]?.let { (prevRx, prevTx, prevT) ->
                        val dt = (now - prevT).coerceAtLeast(1L)
                        ((rxB - prevRx) * 1000L / dt).coerceAtLeast(0L) to
                            ((txB - prevTx) * 1000L / dt).coerceAtLeast(0L)
                    } ?: (0L to 0L)
                    // Stored after the rate is computed, so the next poll diffs against this
                    // reading.
                    prevBps[name] = Triple(rxB, txB, now)
                    // The .id field is the row id when present, otherwise the name. running and
                    // disabled are true only for the exact string "true".
                    IfaceRow(
                        id = m[".id"] ?: name,
                        name = name,
                        type = m["type"] ?: "",
                        running = m["running"] == "true",
                        disabled = m["disabled"] == "true",
                        down = rxBps, up = txBps,
                    )
                }
            }

            // Sums rates only over running interfaces whose type is not in this set. If the
            // interface request failed, the previous rows are summed again, so the chart repeats
            // the last totals.
            val (dl, ul) = interfaces
                .filter { it.running && it.type !in setOf(
                    "bridge", "vlan", "wg", "sstp-out", "ovpn-out", "l2tp-out", "pppoe-out",
                    "loopback", "vrrp", "eoip", "gre",
                ) }
                .fold(0L to 0L) { acc, i -> (acc.first + i.down) to (acc.second + i.up) }
            // Appending and then calling takeLast keeps at most 40 points. With 40 already stored,
            // the oldest point drops out.
            totalDown = (totalDown + dl).takeLast(40)
            totalUp = (totalUp + ul).takeLast(40)

            repository.activeUsers().onSuccess { sessions ->
                hotspotSessions = sessions.sortedByDescending {
                    // Sessions are ordered by the text before the first colon of uptime, parsed as
                    // a number. An uptime without a colon is parsed whole, and an unparsable value
                    // sorts as 0.
                    it.uptime.substringBefore(':').toLongOrNull() ?: 0L
                }
            }

            // activeRouter is read on every pass, so a change between remote and local takes
            // effect at the next wait. A null router counts as local.
            val delayMs = when {
                repository.activeRouter?.useRemote == true -> 5_000L
                else -> 2_500L
            }
            delay(delayMs)
        }
    }

    // Bestätigung vor dem Neustart des Routers.
    if (showRebootConfirm) {
        // The dialog closes before the reboot is launched, and the reboot result is not read here.
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { showRebootConfirm = false },
            title = { Text(Strings.rebootDeviceTitle) },
            text = { Text(Strings.rebootDeviceDescription) },
            confirmButton = {
                androidx.compose.material3.TextButton(onClick = {
                    showRebootConfirm = false
                    ui.launch { repository.reboot() }
                }) { Text(Strings.rebootDeviceConfirm, color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = {
                androidx.compose.material3.TextButton(onClick = { showRebootConfirm = false }) {
                    Text(Strings.rebootDeviceCancel, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            },
        )
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.md),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Uses tertiary while the device list is loading and primary otherwise.
                StatusDot(
                    if (devicesLoading) MaterialTheme.colorScheme.tertiary
                    else MaterialTheme.colorScheme.primary
                )
                Spacer(Modifier.width(ObteLinSpacing.sm))
                Text(Strings.monitor, style = MaterialTheme.typography.titleLarge)
            }
        }
        item {
            ResourceCard(
                resource = systemResource,
                loading = devicesLoading,
                error = devicesError,
                onReloadDevices = { reloadDevices() },
                onReboot = { showRebootConfirm = true },
            )
        }
        item { TrafficChart(totalDown, totalUp, hotspotSessions) }
        item { TextButton(onClick = onBack) { Text(Strings.back) } }
        if (interfaces.isNotEmpty()) {
            // Appears only once an interface read has returned at least one named row.
            item { InterfacesCard(interfaces, ui, repository, devicesError) }
        }
        item { HotspotSessionsCard(hotspotSessions, ui, repository) }
        item {
            Text(
                "${Strings.devices} (${devices.size})",
                style = MaterialTheme.typography.titleMedium,
            )
        }
        // The hint shows only for an empty list that is not loading. While loading with an empty
        // list, the else branch renders no rows.
        if (devices.isEmpty() && !devicesLoading) {
            item {
                OutlinedCard(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.outlinedCardColors(
                        containerColor = MaterialTheme.colorScheme.surface,
                    ),
                ) {
                    Text(
                        Strings.noLiveDevicesHint,
                        modifier = Modifier.padding(16.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        } else {
            // Keys combine mac, ip and index, so repeated mac/ip pairs still get distinct keys.
            // Because the index is part of the key, inserting a device changes the keys of all
            // devices after it.
            itemsIndexed(
                items = devices,
                key = { idx, d -> "${d.mac}|${d.ip}|$idx" },
            ) { _, d -> DeviceRow(d) }
        }
    }
}

@Composable
internal fun StatusDot(color: Color) {
    val anim by animateFloatAsState(
        targetValue = 1f,
        animationSpec = tween(durationMillis = 600, easing = FastOutSlowInEasing),
        label = "dot",
    )
    // A 10 dp circle filled with the given color at the animated alpha.
    Box(
        Modifier.size(10.dp)
            .clip(CircleShape)
            .background(color.copy(alpha = anim)),
    )
}

// Mini-Geräteliste Helfer

internal fun deviceEmoji(type: DeviceType): String = when (type) {
    // The when is exhaustive over DeviceType, so a new enum entry fails to compile until it gets a
    // glyph here. Each escape pair is a UTF-16 surrogate pair.
    DeviceType.ANTENNA -> "\ud83d\udce1"; DeviceType.ROUTER -> "\ud83d\udef0\ufe0f"
    DeviceType.SWITCH -> "\ud83d\udd00";    DeviceType.CLIENT -> "\ud83d\udcf1"
}

/**
 * Maps each device type to its localized label from Strings. Like deviceEmoji, it has no else
 * branch, so new types must be added here too.
 */
internal fun deviceLabel(type: DeviceType): String = when (type) {
    DeviceType.ANTENNA -> Strings.antenna
    DeviceType.ROUTER -> Strings.router
    DeviceType.SWITCH -> Strings.switchDevice
    DeviceType.CLIENT -> Strings.client
}
