/*
 * Shows a router's network as a live map and lets the user act on single devices from it.
 * NetworkMapScreen owns all screen state and runs a poll loop that calls refresh every three
 * seconds. refresh fetches the map and turns the change in each port's byte counters into per-port
 * rates, which flow down into RouterHero and PortBranch. Each port can unfold into DeviceRow
 * entries, and a search replaces the port tree with a flat list of hits. Picking a device opens a
 * dialog whose rename goes through the repository and whose open action hands off to openDevice,
 * which tries the LAN first and a router tunnel second.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obtelin.ticket.data.devices.MapDevice
import com.obtelin.ticket.data.devices.MapPort
import com.obtelin.ticket.data.devices.NetworkMap
import com.obtelin.ticket.data.devices.NetworkMapKit
import com.obtelin.ticket.data.devices.networkMap
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.security.routerOps
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpStatusChip
import com.obtelin.ticket.ui.components.JpStatusKind
import com.obtelin.ticket.ui.components.formatRate
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import com.obtelin.ticket.ui.web.DeviceTargets
import com.obtelin.ticket.ui.web.openDeviceProxy
import com.obtelin.ticket.ui.web.reachableLocally

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock

import org.koin.compose.koinInject

import kotlin.math.log10

/**
 * Live network map: router summary with total throughput at the top, then each
 * port drawn as a vertical cable whose animated flow speeds up with throughput,
 * expandable to the devices found on it. Search lists matching devices with their
 * port; tapping a device opens a dialog to rename, open or copy its address.
 */
@Composable
fun NetworkMapScreen(onOpenUrl: (String) -> Unit) {
    val repository: RouterRepository = koinInject()
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // Keys the poll loop below, so switching the active router restarts polling from scratch.
    val routerId by repository.activeRouterId.collectAsState()
    var map by remember { mutableStateOf<NetworkMap?>(null) }
    // Per-port rate pairs keyed by port name, the first from the tx counters and the second from
    // rx, as built by refresh; empty until two polls have succeeded.
    var rates by remember { mutableStateOf<Map<String, Pair<Long, Long>>>(emptyMap()) }
    var error by remember { mutableStateOf<String?>(null) }
    // One-line info notice shown above the map; it carries progress and success messages from
    // openDevice, the rename and the copy action.
    var busyXToast by remember { mutableStateOf<String?>(null) }
    var query by remember { mutableStateOf("") }
    var picked by remember { mutableStateOf<MapDevice?>(null) }
    // Names of unfolded ports, held by name rather than by port object, so a port stays open
    // across refreshes that replace the whole map.
    var expanded by remember { mutableStateOf(setOf<String>()) }
    // Set while a rename or a device open is in flight; it disables the confirm and open buttons
    // and stops the dialog from being dismissed.
    var busy by remember { mutableStateOf(false) }

    // One poll loop per router: the map + per-port byte rates → live throughput.
    LaunchedEffect(routerId) {
        // Cleared so the previous router's map and rates never show under the new one, and no rate
        // is ever computed across two routers.
        map = null
        rates = emptyMap()
        // The first fetch has no previous map, so it only stores the map; rates first appear after
        // the second poll, about three seconds later.
        var lastAt = refresh(repository, { rates = it }, { map = it }, { map }, { error = it }, null, 0L)
        delay(3_000)
        while (true) {
            // The current map state and the time of the last successful fetch become the baseline
            // for the next rate; the loop only ends when the effect is cancelled by a router change or by
            // leaving the screen.
            lastAt = refresh(repository, { rates = it }, { map = it }, { map }, { error = it }, map, lastAt)
            delay(3_000)
        }
    }

    val current = map
    // Recomputed only when the map or the query changes, not on every rate update that recomposes
    // the screen.
    val matches = remember(current, query) {
        current?.let { NetworkMapKit.search(it, query) } ?: emptyList()
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm),
    ) {
        item {
            AppHeader(
                eyebrow = Strings.tr("LECTURE SEULE", "READ ONLY"),
                title = Strings.tr("Carte réseau", "Network map"),
                subtitle = Strings.tr(
                    "Topologie live, débits et recherche des appareils branchés",
                    "Live topology, throughput and connected-device search",
                ),
            )
        }
        // A load error is listed before everything else; refresh clears it on the next successful
        // fetch.
        error?.let { item { ErrorNotice(it) } }
        busyXToast?.let { item { InfoNotice(it) } }
        // Without a map nothing else can be drawn; the welcome notice stands in only while no
        // error explains the empty screen.
        if (current == null) {
            if (error == null) item { WelcomeNotice() }
            return@LazyColumn
        }

        // Gets the same rates map as the ports, so its totals always equal the sum of the per-port
        // figures.
        item { RouterHero(current, rates) }

        item { SearchField(query, { query = it }) }

        // Any non-blank query switches the whole list from the port tree to search hits;
        // whitespace alone keeps the tree.
        if (query.isNotBlank()) {
            // Search hits as a flat list, each showing its port.
            if (matches.isEmpty()) item { NoResultsNotice() }
            // The "h" and "p" prefixes keep search-hit keys apart from port keys, so entries from
            // the two lists never share a key.
            items(matches, key = { "h${it.mac}" }) { device ->
                DeviceRow(device, highlighted = true, onClick = { picked = device })
            }
        } else {
            // The rate falls back to zero both ways for ports with no measured pair yet, as on the
            // first poll or for a port that just appeared.
            items(current.ports, key = { "p${it.name}" }) { port ->
                PortBranch(
                    port = port,
                    rate = rates[port.name] ?: (0L to 0L),
                    expanded = port.name in expanded,
                    onToggle = { expanded = if (port.name in expanded) expanded - port.name else expanded + port.name },
                    onDeviceClick = { picked = it },
                )
            }
        }
    }

    picked?.let { device ->
        // Renamed devices are stored in the router, so the Windows app shows the same names.
        val editing = remember(device) { mutableStateOf(false) }
        // Both edit states are remembered per device, so opening another device starts outside
        // edit mode with that device's current name as the draft.
        val draft = remember(device) { mutableStateOf(device.name) }
        // Dismissal is ignored while busy, so a running save cannot lose its dialog midway.
        AlertDialog(
            onDismissRequest = { if (!busy) picked = null },
            confirmButton = {
                TextButton(enabled = !busy, onClick = {
                    val name = draft.value.trim()
                    if (!editing.value) {
                        // The confirm button serves two steps: the first press only switches into
                        // edit mode and the second saves; a blank trimmed name is ignored and
                        // leaves the dialog open.
                        editing.value = true
                        return@TextButton
                    }
                    if (name.isEmpty()) return@TextButton
                    busy = true
                    scope.launch {
                        // The repository answers with an updated map, which replaces the shown one
                        // so the new name appears without waiting for the next poll.
                        repository.setDeviceRegistration(mapOf(device.mac to DeviceRegistration(name = name)))
                            .onSuccess {
                                map = it
                                busyXToast = Strings.tr("Appareil renommé : $name", "Device renamed: $name")
                            }
                            .onFailure { error = it.message }
                        // Reached after success or failure alike, so busy is always released and
                        // the dialog always closes once the save completes.
                        busy = false
                        picked = null
                    }
                }) { AppLabel(if (editing.value) "common.save" else "common.rename") }
            },
            dismissButton = {
                if (editing.value) {
                    // Cancel only leaves edit mode and keeps the dialog open; the draft keeps what
                    // was typed.
                    TextButton(onClick = { editing.value = false }) { AppLabel("common.cancel") }
                }
            },
            title = { Text(device.label) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Blank fields are dropped before joining; the port part is never blank, so
                    // the line always shows at least that.
                    Text(
                        listOf(device.ip, device.mac, device.vendor, Strings.tr("port ${device.port}", "port ${device.port}"))
                            .filter { it.isNotBlank() }.joinToString(" · "),
                        color = ObteLinColors.textSecondary,
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                    JpStatusChip(
                        if (device.online) Strings.tr("en ligne", "online") else Strings.tr("hors ligne", "offline"),
                        kind = if (device.online) JpStatusKind.Active else JpStatusKind.Neutral,
                    )
                    if (editing.value) {
                        // Input is cut to 40 characters as it is typed, so a saved name never
                        // exceeds that length.
                        OutlinedTextField(
                            value = draft.value,
                            onValueChange = { draft.value = it.take(40) },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                            label = { AppText("devices.rename_hint") },
                        )
                        Text(
                            Strings.tr(
                                "Enregistré dans le routeur : visible aussi dans l'application Windows.",
                                "Stored in the router: also visible in the Windows app.",
                            ),
                            color = ObteLinColors.textSecondary,
                            fontSize = 11.sp,
                        )
                    } else {
                        OutlinedButton(
                            onClick = { editing.value = true },
                            modifier = Modifier.fillMaxWidth(),
                        ) { AppLabel("common.rename") }
                        if (device.ip.isNotBlank()) {
                            // The dialog closes first; openDevice then reports progress through
                            // the toast and refuses to start while busy is set.
                            OutlinedButton(
                                onClick = {
                                    picked = null
                                    openDevice(
                                        scope,
                                        { busy },
                                        { busy = it },
                                        { busyXToast = it },
                                        repository,
                                        onOpenUrl,
                                        { error },
                                        { error = it },
                                        device,
                                    )
                                },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !busy,
                            ) { AppLabel("devices.open") }
                        }
                        if (device.ip.isNotBlank()) {
                            // The address goes to the system clipboard, and the dialog closes with
                            // a confirmation notice.
                            OutlinedButton(
                                onClick = {
                                    clipboard.setText(AnnotatedString(device.ip))
                                    busyXToast = Strings.tr("${device.ip} copiée", "${device.ip} copied")
                                    picked = null
                                },
                                modifier = Modifier.fillMaxWidth(),
                            ) { AppLabel("common.copy") }
                        }
                    }
                }
            },
        )
    }
}

// Fetches the map once and returns the fetch time; given the previous map and its
// time, the port byte counters are turned into per-port rates.
private suspend fun refresh(
    repository: RouterRepository,
    setRates: (Map<String, Pair<Long, Long>>) -> Unit,
    setMap: (NetworkMap) -> Unit,
    currentMap: () -> NetworkMap?,
    setError: (String?) -> Unit,
    previous: NetworkMap?,
    previousAt: Long,
): Long {
    // Taken before the fetch, so each interval between polls includes the time the fetch takes;
    // the same value is returned as the next baseline when the fetch succeeds.
    val now = Clock.System.now().toEpochMilliseconds()
    // Exceptions from the fetch are caught here instead of ending the poll loop; a failure only
    // surfaces as an error while no map has been shown, and once one exists a failed poll leaves
    // it on screen silently.
    val result = runCatching { networkMap(routerOps(repository)) }
        .onSuccess { fresh ->
            if (previous != null) {
                // Example: polls started at 10 000 and 13 000 ms give an elapsed time of 3 000,
                // over which NetworkMapKit.rate turns each counter pair into a rate.
                val elapsed = now - previousAt
                setRates(
                    buildMap {
                        // Rates are built from the fresh port list, so ports that vanished drop
                        // out, and new ones read zero until they have a previous reading.
                        fresh.ports.forEach { port ->
                            val before = previous.ports.firstOrNull { it.name == port.name }
                            if (before == null) put(port.name, 0L to 0L)
                            else put(
                                port.name,
                                NetworkMapKit.rate(before.tx, port.tx, elapsed) to
                                    NetworkMapKit.rate(before.rx, port.rx, elapsed),
                            )
                        }
                    },
                )
            }
            // Stored even on the first poll so the map shows before any rate exists; a success
            // also clears any earlier error.
            setMap(fresh)
            setError(null)
        }
        .onFailure { if (currentMap() == null) setError(it.message) }
    return if (result.isSuccess) now else previousAt
}

/**
 * Opens a device's web interface through a local proxy and passes the proxy address to onOpenUrl.
 * Screen state arrives as getter and setter lambdas, so the coroutine it launches always reads and
 * writes the screen's live values. busy refuses a second open until a result is in. The toast
 * moves from a connecting message to an opened message, and failures are reported through
 * setError.
 */
internal fun openDevice(
    scope: CoroutineScope,
    isBusy: () -> Boolean,
    setBusy: (Boolean) -> Unit,
    setToast: (String?) -> Unit,
    repository: RouterRepository,
    onOpenUrl: (String) -> Unit,
    currentError: () -> String?,
    setError: (String?) -> Unit,
    device: MapDevice,
) {
    // Don't double-open while a path is being established.
    if (isBusy() || device.ip.isBlank()) return
    // Set before launching, so a second tap that arrives before the coroutine starts is already
    // refused.
    setBusy(true)
    setToast(Strings.tr("Connexion à ${device.label}…", "Connecting to ${device.label}…"))
    scope.launch {
        // Passed to DeviceTargets as its third argument; matched case-insensitively anywhere in
        // the vendor string.
        val isUbiquiti = Regex("ubiquiti|airos|ubnt", RegexOption.IGNORE_CASE).containsMatchIn(device.vendor)
        // Direct LAN first; the router tunnel only when neither web port answers.
        val lan = reachableLocally(device.ip, 80) || reachableLocally(device.ip, 443)
        // Port 443 is only probed when port 80 does not answer.
        val targets: DeviceTargets? = if (lan) {
            DeviceTargets("http://${device.ip}", "https://${device.ip}", isUbiquiti)
        } else {
            repository.openDeviceTunnel(device.ip)
                .onFailure { setError(Strings.tr("Tunnel impossible : ${it.message}", "Tunnel failed: ${it.message}")) }
                .getOrNull()?.let { ports ->
                    DeviceTargets(
                        ports[80]?.let { "http://127.0.0.1:$it" },
                        ports[443]?.let { "https://127.0.0.1:$it" },
                        isUbiquiti,
                    )
                }
        }
        // No targets means no proxy, so both the LAN path and the tunnel path end in the same
        // check below.
        val proxy = targets?.let { openDeviceProxy(it) }
        // Released before the outcome is shown, on every path, so a failed open never leaves the
        // buttons disabled.
        setBusy(false)
        if (proxy != null) {
            // Success toast only now that a path is really established.
            setToast(
                if (lan) Strings.tr("${device.label} ouvert en local.", "Opened locally.")
                else Strings.tr("${device.label} ouvert par tunnel sécurisé via le routeur.", "Opened through a secure tunnel."),
            )
            onOpenUrl(proxy)
        } else {
            setToast(null)
            // Only when no earlier error was set; a tunnel failure keeps its own message instead
            // of this generic one.
            if (currentError() == null) setError(Strings.tr("${device.label} n'a pas d'interface web joignable (ports 80/443).", "No reachable web interface (80/443)."))
        }
    }
}

/**
 * Router summary: identity, board and WAN, device counts and total throughput.
 * The accent glow behind the router glyph pulses continuously.
 */
@Composable
internal fun RouterHero(router: NetworkMap, rates: Map<String, Pair<Long, Long>>) {
    // Swings between 0.5 and 1 over 1 100 ms and back, giving the glow an alpha of 0.10 + 0.18 ×
    // pulse, that is from 0.19 to 0.28.
    val pulse = rememberInfiniteTransition(label = "hero").animateFloat(
        initialValue = 0.5f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1100), RepeatMode.Reverse),
        label = "p",
    )
    // Online and equipment are tallied independently, so one device can count in both figures.
    val online = router.devices.count { it.online }
    val equipment = router.devices.count { it.equipment }
    // Totals over all ports, with the first elements as down and the second as up; empty before
    // the second poll, so both read zero then.
    val down = rates.values.sumOf { it.first }
    val up = rates.values.sumOf { it.second }
    JpCard(border = BorderStroke(1.dp, ObteLinColors.magenta.copy(alpha = 0.45f))) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            Box(
                Modifier
                    .size(52.dp)
                    .clip(CircleShape)
                    .background(ObteLinColors.magenta.copy(alpha = 0.10f + 0.18f * pulse.value)),
                contentAlignment = Alignment.Center,
            ) {
                Text("⌂", fontSize = 26.sp, color = ObteLinColors.magentaBright, fontWeight = FontWeight.Bold)
            }
            Column(Modifier.weight(1f)) {
                // Falls back to a fixed name when the router reports a blank identity.
                Text(router.identity.ifBlank { "MikroTik" }, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // Each part is dropped when empty; example: board "B" and WAN entries "a" and "b"
                // give "B · Internet : a, b", while no board and no WAN give an empty line.
                Text(
                    listOf(
                        router.board.takeIf(String::isNotBlank),
                        router.wan.takeIf { it.isNotEmpty() }?.joinToString().let { if (it == null) null else "Internet : $it" },
                    ).filterNotNull().joinToString(" · "),
                    color = ObteLinColors.textSecondary,
                    fontSize = 12.sp,
                )
                Text(
                    Strings.tr("$online en ligne sur ${router.devices.size} · $equipment équipement(s)", "$online online of ${router.devices.size} · $equipment equipment"),
                    color = ObteLinColors.cyan,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                // The totals are divided by 8 before formatRate; example: 80 000 becomes 10 000.
                Text("↓ ${formatRate(down / 8)}", color = ObteLinColors.success, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                Text("↑ ${formatRate(up / 8)}", color = ObteLinColors.cyan, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/** Throughput buckets: the cable's "current" speeds up with the charge. */
private fun level(bps: Long): Int = when {
    // Up to 2 000 the level is 0; above that, log10 minus 3.3 is truncated and clamped: 2 001 →
    // 0.001 → 1, 1 000 000 → 2.7 → 2, 10 000 000 → 3.7 → 3, and 100 000 000 or more → 4.
    bps <= 2_000 -> 0
    else -> (log10(bps.toDouble()) - 3.3).toInt().coerceIn(1, 4)
}

/**
 * One port as a vertical cable: a faint line, with flowing dashes on top when the
 * port runs or carries traffic, faster as throughput climbs. Tapping the port
 * reveals its devices (at most 40; search finds the rest).
 */
@Composable
internal fun PortBranch(
    port: MapPort,
    rate: Pair<Long, Long>,
    expanded: Boolean,
    onToggle: () -> Unit,
    onDeviceClick: (MapDevice) -> Unit,
) {
    // Both directions together decide the flow speed, so a port busy in only one direction still
    // speeds up.
    val total = rate.first + rate.second
    val lvl = level(total)
    // Checked in order: the unidentified "?" port is always muted, an idle port with no devices
    // gets the outline colour, and traffic above level 0 turns the cable green.
    val color = when {
        port.name == "?" -> ObteLinColors.textMuted
        !port.running && port.devices.isEmpty() -> ObteLinColors.outline
        lvl > 0 -> ObteLinColors.success
        else -> ObteLinColors.cyan
    }
    // One cycle takes 4 000 ms at level 0 and 2 200 / level otherwise: 2 200, 1 100, 733 and 550
    // ms for levels 1 to 4.
    val flow = rememberInfiniteTransition(label = "flow").animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(if (lvl == 0) 4_000 else 2_200 / lvl, easing = LinearEasing)),
        label = "f",
    )
    Row(
        Modifier
            .fillMaxWidth()
            .animateContentSize(),
        verticalAlignment = Alignment.Top,
    ) {
        // The cable: a faint base line with flowing dashes on top when it runs or carries traffic.
        val cableHeight = if (expanded) 64 + port.devices.size.coerceAtMost(40) * 50 else 64
        // Each shown device adds 50 dp, its 44 dp row plus the 6 dp column spacing, so the cable
        // keeps pace with the list; example: 3 devices give 64 + 150 = 214 dp, and past 40 devices
        // the height stops growing, just as the list does.
        Canvas(Modifier.width(22.dp).height(cableHeight.dp)) {
            val x = size.width / 2
            drawLine(color.copy(alpha = 0.35f), Offset(x, 0f), Offset(x, size.height), strokeWidth = 3f)
            // A running port with no measured traffic still shows dashes, at the slowest 4 000 ms
            // cycle.
            if (lvl > 0 || port.running) {
                // The dash pattern repeats every 22 px (8 on, 14 off); the phase spans 44 px, two
                // whole periods, so the wrap from 1 back to 0 lands on the same pattern and the
                // flow looks seamless.
                drawLine(
                    color,
                    Offset(x, 0f),
                    Offset(x, size.height),
                    strokeWidth = 3f,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 14f), -flow.value * 44f),
                )
            }
            // Connector seat at the port level.
            drawCircle(color, radius = 6f, center = Offset(x, 30f))
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Only ports with devices react to taps, matching the arrow that is shown only for
            // them further down.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(MaterialTheme.colorScheme.surface)
                    .clickable(enabled = port.devices.isNotEmpty(), onClick = onToggle)
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(if (port.name == "?") Strings.tr("Port non identifié", "Unknown port") else port.name, fontWeight = FontWeight.Bold)
                        // Wireless ports get a Wi-Fi chip; wired ones show switch or unplugged.
                        when {
                            // Checked before the switch flag, so a wireless port never shows the
                            // switch chip; the unplugged chip is never given to the "?" port.
                            port.type == "wlan" || port.type == "wifi" ->
                                JpStatusChip("Wi-Fi", kind = JpStatusKind.Completed)
                            port.switch -> JpStatusChip(Strings.tr("switch", "switch"), kind = JpStatusKind.Warning)
                            !port.running && port.name != "?" -> JpStatusChip(Strings.tr("débranché", "unplugged"), kind = JpStatusKind.Neutral)
                        }
                    }
                    // Null parts are dropped: the comment when blank, and the equipment list when
                    // the port has none; example: comment "uplink" with 3 devices, 2 online and no
                    // equipment, gives "uplink · 3 device(s) · 2 online".
                    val summary = listOf(
                        port.comment.takeIf(String::isNotBlank),
                        if (port.devices.isEmpty()) Strings.tr("aucun appareil", "no device")
                        else Strings.tr(
                            "${port.devices.size} appareil(s) · ${port.devices.count { it.online }} en ligne",
                            "${port.devices.size} device(s) · ${port.devices.count { it.online }} online",
                        ),
                        port.devices.filter { it.equipment }.takeIf { it.isNotEmpty() }?.joinToString { it.label }?.let { "📡 $it" },
                    ).filterNotNull().joinToString(" · ")
                    Text(summary, color = ObteLinColors.textSecondary, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                // Rates show only once some traffic has been measured, and they are divided by 8
                // like the router totals.
                if (total > 0) {
                    Column(horizontalAlignment = Alignment.End) {
                        Text("↓ ${formatRate(rate.first / 8)}", color = ObteLinColors.success, fontSize = 11.sp)
                        Text("↑ ${formatRate(rate.second / 8)}", color = ObteLinColors.cyan, fontSize = 11.sp)
                    }
                }
                if (port.devices.isNotEmpty()) {
                    Text(if (expanded) "▲" else "▼", color = ObteLinColors.textMuted, fontSize = 12.sp)
                }
            }
            // The devices branching off this cable, revealed only when open.
            if (expanded) {
                // Capped at 40 rows, the same cap the cable height uses; the number of remaining
                // devices is shown below.
                port.devices.take(40).forEach { device ->
                    DeviceRow(device) { onDeviceClick(device) }
                }
                // Example: 55 devices show 40 rows and "+ 15 more".
                if (port.devices.size > 40) {
                    Text(
                        Strings.tr("+ ${port.devices.size - 40} autres : utilisez la recherche", "+ ${port.devices.size - 40} more: use search"),
                        color = ObteLinColors.textSecondary,
                        fontSize = 12.sp,
                    )
                }
            }
        }
    }
}

/**
 * Draws one device as a tappable row with a status dot, a kind glyph, its label and an address
 * line. highlighted marks search hits with a tinted background and the port name, since in the
 * tree the cable already shows which port it is.
 */
@Composable
private fun DeviceRow(device: MapDevice, highlighted: Boolean = false, onClick: () -> Unit) {
    // Status dot: pulsing green when online, dimmed grey when offline.
    val pulse = rememberInfiniteTransition(label = "dev").animateFloat(
        initialValue = 0.45f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse),
        label = "a",
    )
    // The fixed 44 dp height is what the 50 dp per device in PortBranch's cable height relies on.
    Row(
        Modifier
            .fillMaxWidth()
            .height(44.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (highlighted) ObteLinColors.cyan.copy(alpha = 0.12f) else ObteLinColors.surfaceElevated)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Offline devices keep a fixed half alpha; only online dots follow the pulse between 0.45
        // and 1 over 900 ms.
        Box(
            Modifier
                .size(9.dp)
                .alpha(if (device.online) pulse.value else 0.5f)
                .clip(CircleShape)
                .background(if (device.online) ObteLinColors.success else ObteLinColors.textMuted),
        )
        // Glyph by device kind.
        Text(
            when {
                // First match wins: equipment before Wi-Fi, then a case-insensitive "Windows" in
                // the vendor, with a plug as the fallback.
                device.equipment -> "📡"
                device.wifi -> "📱"
                device.vendor.contains("Windows", true) -> "💻"
                else -> "🔌"
            },
            fontSize = 15.sp,
        )
        Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.Center) {
            Text(device.label, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // IP and vendor, or the MAC when both are blank.
            Text(
                listOf(device.ip, device.vendor).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { device.mac },
                color = ObteLinColors.textSecondary,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (highlighted) Text(device.port, color = ObteLinColors.cyan, fontSize = 11.sp)
    }
}
