/*
 * Shows the details of the repository's active router: its model, addresses, live CPU, memory and
 * disk load, session count and interface traffic, with buttons to open, rename, repair or delete
 * it. All screen data lives in remembered state. Two effects keyed on the router id fill that
 * state: one probes reachability once, and one polls the repository in a loop. The column redraws
 * from whatever those effects last stored. Two dialogs at the end change the router, the busy flag
 * and the messages, then hand control back through the onDeleted callback. InfoLine draws each
 * label/value row used by the cards.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RouterProtocol
import com.obtelin.ticket.domain.model.RouterReachability
import com.obtelin.ticket.domain.model.SystemResource
import com.obtelin.ticket.domain.model.connectionKind
import com.obtelin.ticket.ui.components.ConnectionPathBadge
import com.obtelin.ticket.ui.components.GaugeSpec
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpGaugeRow
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.components.LiveSparkline
import com.obtelin.ticket.ui.components.RouterModelImage
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

@Composable
fun RouterDetailScreen(
    onOpen: () -> Unit,
    onRepair: () -> Unit,
    onDeleted: () -> Unit
) {
    val repo: RouterRepository = koinInject()
    val scope = rememberCoroutineScope()
    // Read from the repository once on first composition and reassigned only after a rename; its
    // id keys both effects below, so a new id restarts probing and polling.
    var router by remember { mutableStateOf(repo.activeRouter) }
    var showRename by remember { mutableStateOf(false) }
    var resource by remember { mutableStateOf<SystemResource?>(null) }
    var sessions by remember { mutableStateOf(0) }
    var reach by remember { mutableStateOf<RouterReachability?>(null) }
    // Historial de trafico in/out de las interfaces.
    var downHist by remember { mutableStateOf(listOf<Long>()) }
    var upHist by remember { mutableStateOf(listOf<Long>()) }
    // Bytes per second from the last tick that produced a rate; it stays at 0 until the second
    // valid poll.
    var downRate by remember { mutableStateOf(0L) }
    var upRate by remember { mutableStateOf(0L) }
    var confirmDelete by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    // infoError is cleared when a delete starts; infoSuccess is set by a rename and cleared by a
    // delete.
    var infoError by remember { mutableStateOf<String?>(null) }
    var infoSuccess by remember { mutableStateOf<String?>(null) }

    // Runs once per router id. reach stays null until the probe returns, and connectionKind
    // receives that null meanwhile.
    LaunchedEffect(router?.id) {
        router?.let { reach = repo.probeRouterDetailed(it) }
    }

    // Sondeo periodico (2.5s) de recursos, sesiones y contadores de interfaces.
    LaunchedEffect(router?.id) {
        val pollIntervalMs = 2_500L
        // -1 means no baseline has been taken yet. Real totals are sums of non-negative parsed
        // counters, so they can never look like this value.
        var prevDown = -1L
        var prevUp = -1L
        // The loop re-reads router state on each pass and exits once it is null. Leaving the
        // screen or changing the id cancels it at the delay.
        while (isActive && router != null) {
            // Each call is independent. A failed call keeps the previously shown value rather than
            // clearing it.
            repo.systemResource().onSuccess { resource = it }
            repo.countActiveUsers().onSuccess { sessions = it }
            repo.listTable("/interface").onSuccess { ifaces ->
                var down = 0L
                var up = 0L
                ifaces.forEach { m ->
                    down += (m["rx-byte"] ?: "0").toLongOrNull() ?: 0L
                    up += (m["tx-byte"] ?: "0").toLongOrNull() ?: 0L
                }
                // Solo calculamos velocidad desde el segundo tick con valores
                // validos; el primero solo fija la baseline.
                if (prevDown >= 0 && down >= prevDown && up >= prevUp) {
                    // Uses the nominal interval, not measured time, so time spent in the
                    // repository calls is ignored. Example: down going from 1,000,000 to 3,500,000
                    // gives 2,500,000 / 2.5 = 1,000,000 B/s.
                    val dt = pollIntervalMs / 1000.0
                    downRate = ((down - prevDown) / dt).toLong()
                    upRate = ((up - prevUp) / dt).toLong()
                    // Keeps the 40 newest samples, about 100 seconds at one sample per 2.5 s. Both
                    // lists always grow together.
                    downHist = (downHist + downRate).takeLast(40)
                    upHist = (upHist + upRate).takeLast(40)
                }
                // The baseline is updated even when no rate was computed, so the next tick
                // compares against the latest totals.
                prevDown = down; prevUp = up
            }
            // The wait starts after the calls finish, so the real period is 2.5 s plus however
            // long the calls take.
            delay(pollIntervalMs)
        }
    }

    // Nombre del router como titulo; identidad como etiqueta si difiere.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.md)
    ) {
        // Copied into a local val so Kotlin can smart-cast it; the delegated state var cannot be
        // smart-cast.
        val current = router
        if (current == null) {
            JpScreenHeader(Strings.routerDetailsTitle)
            JpCard { Text(Strings.selectRouterFirst, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            // Leaves only the Column lambda. The dialog blocks below still run, but they render
            // nothing while router is null.
            return@Column
        }

        val title = current.displayLabel()
        val identity = current.displayIdentity()
        // The identity tag appears only when it differs from the label, so the same text is never
        // shown twice.
        JpScreenHeader(
            title = title,
            tag = if (identity != current.displayLabel()) identity else null,
        )
        infoError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        infoSuccess?.let { Text(it, color = ObteLinColors.success) }

        // Modelo, version y direcciones del router.
        JpCard {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.md),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier.size(56.dp).clip(CircleShape).padding(2.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Prefers the live board name from the latest resource poll and falls back to
                    // the stored one until the first poll succeeds.
                    RouterModelImage(resource?.boardName ?: current.boardName, size = 48.dp)
                }
                Column(modifier = Modifier.weight(1f)) {
                    // Same choice as the image. A blank name is shown as "MikroTik".
                    val boardName = resource?.boardName ?: current.boardName
                    Text(
                        boardName.ifBlank { "MikroTik" },
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // The version row is hidden until a resource arrives with a non-blank version.
                    val version = resource?.version?.takeIf { it.isNotBlank() }
                    if (version != null) {
                        Text(
                            "RouterOS $version",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                // Before the probe finishes, reach is null and the badge reflects that.
                ConnectionPathBadge(connectionKind(current, reach))
            }
            InfoLine(Strings.localAddressLabel, "${current.host}:${current.port}")
            // Each optional row is shown only when its value exists: the VPN link when vpnEndpoint
            // returns one, and serial or System ID when not blank.
            current.vpnEndpoint(RouterProtocol.API)?.let { InfoLine(Strings.remoteVpnLink, it) }
            current.serialNumber.takeIf { it.isNotBlank() }?.let { InfoLine(Strings.routerSerial, it) }
            current.systemId.takeIf { it.isNotBlank() }?.let { InfoLine("System ID", it) }
        }

        // Salud del router: en espera con spinner mientras no hay datos.
        JpCard {
            JpSectionHeader(Strings.routerHealth)
            val res = resource
            // The spinner stays until the first successful systemResource call. Sessions may still
            // read 0 at that point if countActiveUsers has not yet succeeded.
            if (res == null) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm)) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    Text(Strings.checkingStatus, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            } else {
                // Percentages are divided by 100 to give gauge progress, e.g. a CPU load of 37
                // gives 0.37.
                JpGaugeRow(
                    listOf(
                        GaugeSpec(progress = res.cpuLoadPercent / 100f, label = Strings.cpu, value = "${res.cpuLoadPercent}%"),
                        GaugeSpec(progress = res.usedMemoryPercent / 100f, label = Strings.memory, value = "${res.usedMemoryPercent}%"),
                        GaugeSpec(progress = res.usedHddPercent / 100f, label = Strings.disk, value = "${res.usedHddPercent}%")
                    )
                )
                InfoLine(Strings.uptime, res.uptime)
                InfoLine(Strings.activeSessions, sessions.toString())
                // Used memory is total minus free, shown next to the total.
                InfoLine(
                    Strings.memory,
                    "${formatBytes(res.totalMemory - res.freeMemory)} / ${formatBytes(res.totalMemory)}"
                )
            }
        }

        // Trafico en vivo (bajada y subida).
        JpCard {
            JpSectionHeader(Strings.liveTrafficTitle)
            // The first tick only sets the baseline, so two samples need three successful
            // interface polls, about 5 s after the first one. Only downHist is checked because
            // both lists grow in lockstep.
            if (downHist.size < 2) {
                Text(Strings.checkingStatus, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            } else {
                LiveSparkline(down = downHist, up = upHist)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text("▼ ${formatBytes(downRate)}/s", color = Color(0xFF22D3EE), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)
                    Text("▲ ${formatBytes(upRate)}/s", color = Color(0xFFE91E63), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)
                }
            }
        }

        // onOpen and onRepair are passed straight to the caller. Rename and delete only raise
        // flags that open the dialogs below.
        JpPrimaryButton(Strings.openLabel, onClick = onOpen)
        OutlinedButton(
            onClick = { showRename = true },
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium
        ) { Text(Strings.rename) }
        OutlinedButton(
            onClick = onRepair,
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium
        ) { Text(Strings.repair) }

        // Eliminar router.
        JpCard(color = ObteLinColors.error.copy(alpha = 0.08f)) {
            JpSectionHeader(Strings.deleteRouterTitle)
            Text(
                Strings.deleteRouterWarning,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            // Disabled while a delete is in progress, so a second confirmation cannot be opened.
            OutlinedButton(
                onClick = { confirmDelete = true },
                modifier = Modifier.fillMaxWidth().padding(top = ObteLinSpacing.sm),
                enabled = !busy,
                shape = MaterialTheme.shapes.medium
            ) { Text(Strings.deleteRouter) }
        }

        // Shown only while the delete coroutine runs.
        if (busy) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm)) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                Text(Strings.deletingRouter, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }

    // Confirmacion de eliminacion.
    if (confirmDelete) {
        // The dialog needs a router: a null router hides it even when confirmDelete is true.
        router?.let { current ->
            AlertDialog(
                onDismissRequest = { confirmDelete = false },
                title = { Text(Strings.confirmDeleteTitle) },
                text = { Text(Strings.confirmDeleteBody) },
                confirmButton = {
                    TextButton(enabled = !busy, onClick = {
                        busy = true; infoError = null; infoSuccess = null
                        scope.launch {
                            // The flags are cleared and onDeleted is called only after
                            // deleteRouter returns. The scope comes from rememberCoroutineScope,
                            // so leaving the composition cancels this coroutine.
                            repo.deleteRouter(current.id)
                            busy = false
                            confirmDelete = false
                            onDeleted()
                        }
                    }) { Text(Strings.deleteRouter, color = ObteLinColors.error) }
                },
                dismissButton = {
                    TextButton(onClick = { confirmDelete = false }) { Text(Strings.cancel) }
                }
            )
        }
    }

    if (showRename) {
        // On confirm, the router is renamed and then re-read from activeRouter so the title
        // updates. The id does not change, so the polling and probe effects keep running without a
        // restart.
        router?.let { current ->
            RenameRouterDialog(
                currentName = current.displayLabel(),
                onDismiss = { showRename = false },
                onConfirm = { newName ->
                    repo.renameRouter(current.id, newName)
                    showRename = false
                    router = repo.activeRouter
                    infoSuccess = Strings.routerRenamed
                }
            )
        }
    }
}

/**
 * Puts a muted label on the left and the value on the right of one full-width row. With Top
 * alignment, a value that wraps onto several lines stays level with the first line of the label.
 */
@Composable
private fun InfoLine(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Text(value, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodySmall)
    }
}
