/*
 * Three Compose screens that read a router through an injected RouterRepository. The first is a
 * live traffic monitor that polls interface byte counters and turns the change between polls into
 * per-second rates and rolling histories. The second lists hotspot users for a chosen profile and
 * can share them as text. The third is a PPPoE secrets table built on RouterTableScreen. Each
 * screen keeps its state in remembered mutable states and loads data in LaunchedEffect blocks. The
 * voucher query reruns when the selected profile changes, and the traffic loop runs for as long as
 * its screen stays composed.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.HotspotUserProfile
import com.obtelin.ticket.platform.ShareHelper
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.components.JpStatusChip
import com.obtelin.ticket.ui.components.JpStatusKind
import com.obtelin.ticket.ui.components.TrafficArea
import com.obtelin.ticket.ui.components.RouterTableScreen
import com.obtelin.ticket.ui.components.formatMbps
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing

import kotlin.math.max

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock

import org.koin.compose.koinInject

/**
 * Most samples kept per interface and drawn in the graphs: at the 1.5 s local poll that is about
 * 60 seconds of history, and at the 4 s remote poll about 160 seconds.
 */
private const val TRAFFIC_HISTORY = 40

/**
 * Polls interface counters forever, publishes one IfaceRate per interface into rates, and draws a
 * summed total graph plus one row per visible interface.
 */
@Composable
fun TrafficMonitorScreen() {
    val repository: RouterRepository = koinInject()
    val rates = remember { mutableStateOf<List<IfaceRate>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    /**
     * Starts true, so stopped interfaces are hidden until the chip is toggled off.
     */
    val showRunningOnly = remember { mutableStateOf(true) }

    // Polling dei contatori interfaccia: rx/tx "attuali sul router" delta/tempo.
    // Il primo giro calibra la baseline (rate = 0). I grafici mostrano gli ultimi campioni.
    LaunchedEffect(Unit) {
        // Counters and their sample time from the last successful poll, keyed by interface name; a
        // name absent here gets a zero rate.
        var previous = mapOf<String, Triple<Long, Long, Long>>() // name -> (rx, tx, timestamp)
        // Histories live inside the effect rather than in Compose state, so they persist across
        // polls but start empty whenever the effect is relaunched.
        val downHist = HashMap<String, MutableList<Long>>()
        val upHist = HashMap<String, MutableList<Long>>()
        while (true) {
            // Only these columns are requested; any other field an IfaceRate needs falls back to a
            // default below.
            repository.listTableFields(
                "/interface",
                listOf("name", "type", "running", "rx-byte", "tx-byte"),
            ).onSuccess { list ->
                val now = Clock.System.now().toEpochMilliseconds()
                val current = HashMap<String, Triple<Long, Long, Long>>()
                rates.value = list.mapNotNull { row ->
                    val name = row["name"] ?: return@mapNotNull null
                    // A missing or non-numeric counter is read as 0.
                    val rx = row["rx-byte"]?.toLongOrNull() ?: 0L
                    val tx = row["tx-byte"]?.toLongOrNull() ?: 0L
                    current[name] = Triple(rx, tx, now)
                    val prev = previous[name]
                    // byte al secondo: byte delta * 1000 / ms
                    val dtMs = if (prev != null) max(now - prev.third, 1L) else 1L
                    // Example: rx rising from 1,000,000 to 1,375,000 over 1500 ms gives 375,000 ×
                    // 1000 / 1500 = 250,000 B/s; a drop in the counter is clamped to 0, and the
                    // first poll for a name yields 0.
                    val down = if (prev != null) max((rx - prev.first) * 1000L / dtMs, 0L) else 0L
                    val up = if (prev != null) max((tx - prev.second) * 1000L / dtMs, 0L) else 0L
                    // storico limitato per i grafici
                    val downList = downHist.getOrPut(name) { mutableListOf() }
                    val upList = upHist.getOrPut(name) { mutableListOf() }
                    downList.add(down); upList.add(up)
                    // One sample is added per poll, so this normally removes only the single
                    // oldest entry, keeping the list at TRAFFIC_HISTORY or fewer.
                    while (downList.size > TRAFFIC_HISTORY) downList.removeAt(0)
                    while (upList.size > TRAFFIC_HISTORY) upList.removeAt(0)
                    // Peaks are maxima over the retained window only, so an old burst disappears
                    // once it scrolls out of the last 40 samples.
                    IfaceRate(
                        name = name,
                        type = row["type"] ?: "",
                        running = row["running"] == "true",
                        rx = down,
                        tx = up,
                        rxPeak = downList.maxOrNull() ?: 0L,
                        txPeak = upList.maxOrNull() ?: 0L,
                        downHist = downList.toList(),
                        upHist = upList.toList(),
                    )
                }
                // Replaced wholesale, so an interface that stops appearing loses its baseline and
                // restarts from a zero rate if it returns.
                previous = current
                // A successful poll clears any earlier error message; a failure keeps the last
                // rates on screen.
                error.value = null
            }.onFailure { error.value = it.message }
            // Polling più lento quando passa dal cloud (remoto).
            val pollMs = if (repository.getActiveRouter()?.useRemote == true) 4000L else 1_500L
            delay(pollMs)
        }
    }

    /**
     * With the filter off every interface is shown; with it on only those whose running field was
     * "true".
     */
    val visible = rates.value.filter { !showRunningOnly.value || it.running }
    // storico aggregato per il grafico totale (somma punto per punto).
    val maxSize = visible.maxOfOrNull { it.downHist.size } ?: 0
    /**
     * Sums the histories aligned at their newest sample; a shorter history contributes 0 before its
     * start. Example: [10, 20] and [5] give [10, 25].
     */
    val total = (0 until maxSize).map { i ->
        visible.sumOf { it.downHist.getOrElse(i - (maxSize - it.downHist.size)) { 0L } }
    }
    val totalUp = (0 until maxSize).map { i ->
        visible.sumOf { it.upHist.getOrElse(i - (maxSize - it.upHist.size)) { 0L } }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.md),
    ) {
        JpScreenHeader(
            title = Strings.trafficMonitor,
            trailing = Strings.session,
        )
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        FilterChip(
            selected = showRunningOnly.value,
            onClick = { showRunningOnly.value = !showRunningOnly.value },
            label = { Text(Strings.trafficRunningOnly) },
        )
        JpCard {
            JpSectionHeader(title = Strings.totalTraffic)
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.md), verticalAlignment = Alignment.Top) {
                // The current total is the newest summed sample, or 0 before any data.
                val currentDown = total.lastOrNull() ?: 0L
                val currentUp = totalUp.lastOrNull() ?: 0L
                Text("↓ ${formatMbps(currentDown)}", color = ObteLinColors.cyan, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Text("↑ ${formatMbps(currentUp)}", color = ObteLinColors.magentaBright, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            }
            // Both series are capped at TRAFFIC_HISTORY points before drawing.
            TrafficArea(
                download = total.takeLast(TRAFFIC_HISTORY),
                upload = totalUp.takeLast(TRAFFIC_HISTORY),
                modifier = Modifier.fillMaxWidth().height(140.dp),
            )
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm)) {
            // Keying by name keeps each row's identity stable while rates change every poll.
            items(visible, key = { it.name }) { row ->
                TrafficRateRow(row)
            }
        }
    }
}

/**
 * Loads the hotspot profiles, then the hotspot users of the selected profile, shows them in a list
 * and can share all of them as one text.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VouchersScreen() {
    val repository: RouterRepository = koinInject()
    val shareHelper: ShareHelper = koinInject()
    val scope = rememberCoroutineScope()
    val profiles = remember { mutableStateOf<List<HotspotUserProfile>>(emptyList()) }
    // An empty name means no profile has been chosen yet; the user query is skipped while it stays
    // blank.
    val selected = remember { mutableStateOf("") }
    val expanded = remember { mutableStateOf(false) }
    val users = remember { mutableStateOf<List<Map<String, String>>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        repository.listUserProfiles()
            .onSuccess {
                profiles.value = it
                // Only fills in the first profile when nothing is selected yet; an empty profile
                // list leaves the selection blank.
                if (selected.value.isBlank()) selected.value = it.firstOrNull()?.name.orEmpty()
            }
            .onFailure { error.value = it.message }
    }
    // Keyed on the selection, so choosing another profile cancels any pending query and reloads
    // the users.
    LaunchedEffect(selected.value) {
        if (selected.value.isBlank()) return@LaunchedEffect
        // Asks the repository for /ip/hotspot/user rows whose profile equals the selection.
        repository.listTable("/ip/hotspot/user", mapOf("profile" to selected.value))
            .onSuccess { users.value = it }
            .onFailure {
                users.value = emptyList()
                error.value = it.message
            }
    }
    Column(
        modifier = Modifier.fillMaxSize().padding(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.md),
    ) {
        // The header's trailing text is the number of users loaded for the current profile.
        JpScreenHeader(title = Strings.vouchersByProfile, trailing = users.value.size.toString())
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        ExposedDropdownMenuBox(expanded = expanded.value, onExpandedChange = { expanded.value = it }) {
            // Read-only and disabled, so the field only displays the selection; a blank selection
            // shows "-".
            OutlinedTextField(
                value = selected.value.ifBlank { "-" },
                onValueChange = {},
                modifier = Modifier.menuAnchor().fillMaxWidth(),
                readOnly = true,
                enabled = false,
                label = { Text(Strings.profile) },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value) },
                shape = MaterialTheme.shapes.medium,
            )
            // Picking an item sets the selection and closes the menu; the new selection then
            // triggers the user reload above.
            ExposedDropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
                profiles.value.forEach { profile ->
                    DropdownMenuItem(text = { Text(profile.name) }, onClick = { selected.value = profile.name; expanded.value = false })
                }
            }
        }
        // Enabled only when the current profile has at least one user.
        JpPrimaryButton(
            text = Strings.shareAll,
            enabled = users.value.isNotEmpty(),
            onClick = {
                val text = buildString {
                    appendLine("Vouchers - ${selected.value}")
                    appendLine("=".repeat(28))
                    users.value.forEach { user ->
                        val name = user["name"].orEmpty()
                        val password = user["password"].orEmpty()
                        // Example: name "a1" with password "a1" or a blank password prints just
                        // "a1"; with password "x9" it prints "a1 / x9".
                        appendLine(if (password.isNotBlank() && password != name) "$name / $password" else name)
                    }
                }
                shareHelper.shareText(text, "Vouchers ${selected.value}")
            },
        )
        LazyColumn(verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm)) {
            // Uses the router's .id as the key and falls back to the name when .id is missing.
            val list = users.value
            items(list.size, key = { index -> list[index].let { it[".id"] ?: it["name"].orEmpty() } }) { index ->
                VouchersScreenItemContent(list, scope, repository, selected, users)(this, index)
            }
        }
    }
}

/**
 * Shows /ppp/secret entries through RouterTableScreen, with a draft card for new entries and a
 * delete button on each row.
 */
@Composable
fun PppoeScreen() {
    // One path value is shared by the table, the draft card and the delete action, so all three
    // act on the same router table.
    val path = "/ppp/secret"
    val repository: RouterRepository = koinInject()
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // Draft fields are remembered here, outside the table, and handed to PppoeCardContent; the
    // profile field starts as "default".
    val profile = remember { mutableStateOf("default") }
    RouterTableScreen(
        title = Strings.pppoe,
        path = path,
        draftContent = { reload ->
            JpCard {
                // The draft card receives reload so the table can be refreshed after it acts.
                PppoeCardContent(scope, repository, reload, name, password, profile, path)(this)
            }
        },
        rowContent = { row, reload: () -> Unit ->
            Column(verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                    Text(row["name"] ?: "-", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
                    // The "off" chip appears only when the disabled field is exactly "true".
                    if (row["disabled"] == "true") JpStatusChip(text = "off", kind = JpStatusKind.Neutral)
                }
                // Missing fields become empty strings, so the separators are still shown between
                // blanks.
                Text(
                    "${row["profile"].orEmpty()}  •  ${row["service"].orEmpty()}  •  ${row["comment"].orEmpty()}",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The delete runs in this screen's coroutine scope and is passed the row and
                // reload.
                OutlinedButton(
                    onClick = { scope.launch { removePppoeRow(repository, path, row, reload) } },
                    shape = MaterialTheme.shapes.medium,
                ) { Text(Strings.delete) }
            }
        },
    )
}
