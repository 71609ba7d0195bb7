/*
 * Shows the router list for managing saved routers, with quota warnings, per-router reachability
 * and status, and dialogs to rename or delete. RoutersScreen keeps the list, active id,
 * reachability and info maps as Compose state and hands setter and getter lambdas to the private
 * helpers below. refresh reloads the list from RouterRepository and then starts probeAndLoad,
 * which runs loadStatus in the screen's coroutine scope to probe reachability first and then fetch
 * info. A second effect repeats loadStatus quietly on the interval from AppPreferences, and the
 * subscription limits from CloudSession decide which cards are locked.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.LatencyQuality
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterProtocol
import com.obtelin.ticket.domain.model.RouterReachability
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpEmptyState
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.components.JpPulseDot
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.components.JpStatusChip
import com.obtelin.ticket.ui.components.JpStatusKind
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing

import zenrolia.composeapp.generated.resources.Res
import zenrolia.composeapp.generated.resources.illus_cloud

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

import org.koin.compose.koinInject

@Composable
fun RoutersScreen(
    onAddRouter: () -> Unit,
    onOpenRouter: () -> Unit = {},
    onUpgrade: () -> Unit = {},
) {
    // Dependencies come from Koin on each composition, while all screen state below is held with
    // remember so it survives recomposition but not leaving the screen.
    val repository = koinInject<RouterRepository>()
    val preferences = koinInject<AppPreferences>()
    val cloudSession = koinInject<CloudSession>()
    val scope = rememberCoroutineScope()
    var routers by remember { mutableStateOf<List<RouterConfig>>(emptyList()) }
    var active by remember { mutableStateOf<String?>(null) }
    var reachable by remember { mutableStateOf<Map<String, RouterReachability>>(emptyMap()) }
    var info by remember { mutableStateOf<Map<String, ActiveRouterInfo>>(emptyMap()) }
    var busy by remember { mutableStateOf(false) }
    var showLimitModal by remember { mutableStateOf(false) }
    var deleteTarget by remember { mutableStateOf<RouterConfig?>(null) }
    var renameTarget by remember { mutableStateOf<RouterConfig?>(null) }

    val authUser by cloudSession.user.collectAsState()
    // Keyed on the signed-in user's id, so it runs once at first composition and again whenever
    // the user changes; clearing the three collections first keeps one account's routers and
    // statuses from showing under another while the reload runs.
    LaunchedEffect(authUser?.id) {
        routers = emptyList()
        reachable = emptyMap()
        info = emptyMap()
        refresh(repository, { routers }, { routers = it }, { active = it }, scope, { busy = it },
            { reachable = it }, { info = it })
    }

    // Runs for as long as the screen stays composed and is cancelled when it leaves. The interval
    // is read again on every pass, so a changed setting applies from the next cycle; for example,
    // 30 gives a 30,000 ms wait before each quiet status load.
    LaunchedEffect(Unit) {
        // Background refresh; a non-positive interval only re-checks the setting every 5 s.
        while (true) {
            val sec = preferences.fleetRefreshSec
            if (sec <= 0) {
                delay(5_000)
                continue
            }
            delay(sec * 1000L)
            // With no routers there is nothing to probe, so the loop only waits; showBusy = false
            // keeps the Refresh button enabled during these background loads.
            if (routers.isNotEmpty()) {
                loadStatus(
                    { busy = it },
                    { routers },
                    repository,
                    { reachable = it },
                    { info = it },
                    showBusy = false,
                )
            }
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .padding(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.md),
    ) {
        // Routers with no probe result yet are absent from the map, so they count as neither
        // online nor offline here.
        val onlineCount = reachable.values.count { it.online }
        JpScreenHeader(
            title = Strings.manageRouters,
            subtitle = "${routers.size} • $onlineCount ${Strings.online}",
        )

        RouterQuotaBanner(onUpgrade)

        // A negative limit is treated as no cap, because every check on it first requires limit >=
        // 0.
        val limit = cloudSession.allowedRouters()
        // Shown only when the saved routers exceed the allowance. For example, limit 2 with 3
        // routers gives excess 1 and the over-quota message; limit 0 picks the suspended or
        // no-subscription text depending on subscriptionLapsed.
        if (limit >= 0 && routers.size > limit) {
            val suspended = cloudSession.subscriptionLapsed
            val excess = routers.size - limit
            JpCard(containerColor = ObteLinColors.error.copy(alpha = 0.12f)) {
                Text(
                    text = if (limit == 0) {
                        if (suspended) Strings.quotaSuspendedHint else Strings.quotaNoSubHint
                    } else {
                        Strings.quotaOverHint(routers.size, limit, excess)
                    },
                    color = ObteLinColors.error,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium,
                )
                JpPrimaryButton(text = Strings.subscription, onClick = onUpgrade, loading = false)
            }
        }

        // Computed from the current list size, so adding or deleting a router re-evaluates it on
        // the next composition.
        val canAdd = cloudSession.canAddRouter(routers.size)
        Row(
            horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            JpPrimaryButton(
                text = Strings.addRouter,
                onClick = onAddRouter,
                modifier = Modifier.weight(1f),
                enabled = canAdd,
                loading = false,
            )
            // The button is disabled while a foreground load is running, so repeated taps cannot
            // start overlapping busy loads.
            OutlinedButton(
                onClick = {
                    probeAndLoad(scope, { busy = it }, { routers }, repository,
                        { reachable = it }, { info = it })
                },
                modifier = Modifier.weight(1f),
                enabled = !busy,
                shape = MaterialTheme.shapes.medium,
            ) { Text(if (busy) "…" else Strings.refreshAll) }
        }
        // The hint tells apart having no allowance at all (limit 0) from having reached a non-zero
        // limit.
        if (!canAdd) {
            Text(
                if (limit == 0) Strings.addRouterNoSubHint else Strings.routerLimitReached,
                color = ObteLinColors.textMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (showLimitModal) {
            // The dialog text takes the live router count and the same limit value used by the
            // banner above.
            AlertDialog(
                onDismissRequest = { showLimitModal = false },
                confirmButton = {
                    TextButton(
                        onClick = {
                            showLimitModal = false
                            onUpgrade()
                        },
                    ) { Text(Strings.subscription) }
                },
                dismissButton = {
                    TextButton(onClick = { showLimitModal = false }) { Text(Strings.cancel) }
                },
                title = { Text(Strings.routerLimitReached) },
                text = {
                    Text(Strings.routerLimitModal(routers.size, limit))
                },
            )
        }

        if (routers.isEmpty()) {
            JpEmptyState(
                title = Strings.noRouter,
                illustration = Res.drawable.illus_cloud,
                actionLabel = Strings.addRouter,
                onAction = onAddRouter,
            )
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm)) {
                // Items are keyed by router id, so Compose keeps each card's identity when routers
                // are reordered, added or removed.
                itemsIndexed(routers, key = { _, it -> it.id }) { index, r ->
                    val allowed = cloudSession.allowedRouters()
                    // Routers past the allowance, counted by position, are locked. For example,
                    // with allowed 2 the routers at indices 0 and 1 stay usable and index 2 onward
                    // are locked; a locked card's Open leads to the upgrade flow instead of the
                    // router.
                    val locked = allowed >= 0 && index >= allowed
                    RouterCard(
                        config = r,
                        isActive = active == r.id,
                        reachability = reachable[r.id],
                        info = info[r.id],
                        onSetActive = {
                            active = r.id
                            cloudSession.activeRouterId = r.id
                        },
                        onOpen = if (locked) onUpgrade else onOpenRouter,
                        onToggleRemote = {
                            repository.setUseRemote(it, r.id)
                            refresh(repository, { routers }, { routers = it }, { active = it }, scope,
                                { busy = it }, { reachable = it }, { info = it })
                        },
                        onRename = { renameTarget = r },
                        onDelete = { deleteTarget = r },
                        locked = locked,
                    )
                }
            }
        }
    }

    // A non-null renameTarget is what opens the dialog; confirming saves the name, closes the
    // dialog and reloads the list so the new label appears.
    renameTarget?.let { target ->
        RenameRouterDialog(
            currentName = target.displayLabel(),
            onDismiss = { renameTarget = null },
            onConfirm = { newName ->
                repository.renameRouter(target.id, newName)
                renameTarget = null
                refresh(repository, { routers }, { routers = it }, { active = it }, scope,
                    { busy = it }, { reachable = it }, { info = it })
            },
        )
    }

    // Clearing deleteTarget before launching closes the dialog at once, while the delete and the
    // reload that follows it run in the screen's coroutine.
    deleteTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            confirmButton = {
                TextButton(onClick = {
                    deleteTarget = null
                    scope.launch {
                        repository.deleteRouter(target.id)
                        refresh(repository, { routers }, { routers = it }, { active = it }, scope,
                            { busy = it }, { reachable = it }, { info = it })
                    }
                }) { Text(Strings.delete) }
            },
            dismissButton = {
                TextButton(onClick = { deleteTarget = null }) { Text(Strings.cancel) }
            },
            title = { Text(Strings.deleteRouterTitle) },
            text = { Text(Strings.deleteRouterConfirm) },
        )
    }
}

/**
 * Draws one router: the lock banner, name and connection lines, online chip, local and remote
 * pills, latency, live info, the remote-mode switch and the action buttons. It holds no state and
 * reports every action back through its callbacks.
 */
@Composable
internal fun RouterCard(
    config: RouterConfig,
    isActive: Boolean,
    reachability: RouterReachability?,
    info: ActiveRouterInfo?,
    onSetActive: () -> Unit,
    onOpen: () -> Unit,
    onToggleRemote: (Boolean) -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
    locked: Boolean = false,
) {
    JpCard(
        containerColor = if (isActive) ObteLinColors.surfaceElevated
        else MaterialTheme.colorScheme.surface,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm)) {
            // For a locked router, onOpen is the upgrade callback, so tapping the banner leads to
            // the subscription screen.
            if (locked) {
                Text(
                    "🔒 ${Strings.routerLockedSubscribe}",
                    color = ObteLinColors.error,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.fillMaxWidth().clickable { onOpen() },
                )
            }

            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Tapping the name block opens the same rename dialog as the Rename button.
                Column(Modifier.weight(1f).clickable { onRename() }) {
                    Text(
                        text = config.displayLabel(),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        text = "${config.displayApiEndpoint()}  •  ${config.username}" +
                            if (config.useTls) "  •  TLS" else "",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The VPN line appears only when the config returns an endpoint for the API
                    // protocol.
                    config.vpnEndpoint(RouterProtocol.API)?.let { vpn ->
                        Text(
                            "${Strings.remoteVpnLink}: $vpn",
                            color = ObteLinColors.cyan,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Blank parts are dropped before joining, so a router with only a serial shows
                    // just the serial label and value, with no leading separator.
                    if (config.identityName.isNotBlank() || config.serialNumber.isNotBlank()) {
                        val parts = listOfNotNull(
                            config.displayIdentity().takeIf { it.isNotBlank() },
                            config.serialNumber.takeIf { it.isNotBlank() }
                                ?.let { "${Strings.routerSerial} $it" },
                        )
                        Text(
                            parts.joinToString("  •  "),
                            color = ObteLinColors.textMuted,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                when {
                    // A null reachability means no probe result has arrived yet for this router,
                    // which is shown as a neutral "…" chip.
                    reachability == null ->
                        JpStatusChip("…", kind = JpStatusKind.Neutral)
                    reachability.online ->
                        JpStatusChip(Strings.online, kind = JpStatusKind.Active)
                    else ->
                        JpStatusChip(Strings.offline, kind = JpStatusKind.Error)
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.md)) {
                ReachPill(Strings.localReachable, reachability?.local == true)
                // The remote pill is shown when the probe reports a remote path or the config has
                // public access, so it can appear greyed out before any probe finishes.
                if (reachability?.hasRemote == true || config.hasPublicAccess()) {
                    ReachPill(Strings.remoteReachable, reachability?.remote == true)
                }
            }

            LatencyText(reachability)

            // Shown only after info with a resource block has been fetched; blank identity,
            // version or uptime are left out, but the session count is always included.
            info?.res?.let { res ->
                val line = listOfNotNull(
                    res.identity.takeIf { it.isNotBlank() },
                    res.version.takeIf { it.isNotBlank() }?.let { "RouterOS $it" },
                    res.uptime.takeIf { it.isNotBlank() }?.let { "⏱ $it" },
                    "👥 ${info.activeSessions} ${Strings.online}",
                ).joinToString("  •  ")
                Text(line, color = ObteLinColors.cyan,
                    style = MaterialTheme.typography.bodySmall)
            }

            // Switching between remote and local mode is offered only on the active router, and
            // only when it has public access.
            if (isActive && config.hasPublicAccess()) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = if (config.useRemote) Strings.remoteMode else Strings.localMode,
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Switch(checked = config.useRemote, onCheckedChange = onToggleRemote)
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs)) {
                // The active router shows a status chip in place of the Set active button, so
                // there is no action to re-select it.
                if (!isActive) {
                    OutlinedButton(
                        onClick = onSetActive,
                        modifier = Modifier.weight(1f),
                        shape = MaterialTheme.shapes.medium,
                    ) { Text(Strings.setActive) }
                } else {
                    JpStatusChip(Strings.activeLabel, kind = JpStatusKind.Completed)
                }
                OutlinedButton(
                    onClick = onOpen,
                    modifier = Modifier.weight(1f),
                    shape = MaterialTheme.shapes.medium,
                ) { Text(Strings.open) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs)) {
                OutlinedButton(
                    onClick = onRename,
                    modifier = Modifier.weight(1f),
                    shape = MaterialTheme.shapes.medium,
                ) {
                    Text(Strings.rename)
                }
                OutlinedButton(
                    onClick = onDelete,
                    modifier = Modifier.weight(1f),
                    shape = MaterialTheme.shapes.medium,
                ) {
                    Text(Strings.delete)
                }
            }
        }
    }
}

/** Latency line with a quality label; hidden when no round-trip time is known. */
@Composable
fun LatencyText(
    reachability: RouterReachability?,
    modifier: Modifier = Modifier,
) {
    // A missing latency becomes -1, so the line below can treat "no probe yet" and "no round-trip
    // time" the same way.
    val ms = reachability?.latencyMs ?: -1
    if (reachability == null || ms < 0) return

    // UNKNOWN quality returns early, so a measured time is still hidden when it cannot be
    // bucketed.
    val (bucket, color) = when (reachability.latencyQuality) {
        LatencyQuality.EXCELLENT -> Strings.latencyExcellent to ObteLinColors.success
        LatencyQuality.GOOD -> Strings.latencyGood to ObteLinColors.cyan
        LatencyQuality.SLOW -> Strings.latencySlow to ObteLinColors.magentaBright
        LatencyQuality.UNKNOWN -> return
    }
    Text(
        text = Strings.latencyText(ms, bucket),
        modifier = modifier,
        color = color,
        fontWeight = FontWeight.Medium,
        style = MaterialTheme.typography.labelSmall,
    )
}

/**
 * One reachability label next to a pulsing dot, coloured as success when on and muted when off.
 */
@Composable
private fun ReachPill(label: String, on: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        JpPulseDot(active = on, size = 9.dp)
        Text(
            text = label,
            color = if (on) ObteLinColors.success else ObteLinColors.textMuted,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

@Composable
fun RenameRouterDialog(
    currentName: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // Keyed on currentName, so opening the dialog for another router starts from that router's
    // name instead of the previous draft.
    var name by remember(currentName) { mutableStateOf(currentName) }
    // Checked on the trimmed text: "   " trims to length 0 and keeps Save disabled, and "Office"
    // gives 6 and enables it.
    val valid = name.trim().length in 1..48
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = valid,
                onClick = { onConfirm(name.trim()) },
            ) { Text(Strings.save) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(Strings.cancel) }
        },
        title = { Text(Strings.renameRouter) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm)) {
                Text(
                    Strings.renameRouterHint,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                OutlinedTextField(
                    value = name,
                    onValueChange = { if (it.length <= 48) name = it },
                    label = { Text(Strings.routerName) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    shape = MaterialTheme.shapes.medium,
                )
            }
        },
    )
}

/**
 * Reachability is fetched first and stored, then passed to the info fetch, so info for each load
 * is based on that load's reachability results. With showBusy false, the busy flag is never
 * touched, which is what lets the background loop run without locking the Refresh button.
 */
private suspend fun loadStatus(
    setBusy: (Boolean) -> Unit,
    routers: () -> List<RouterConfig>,
    repository: RouterRepository,
    setReachable: (Map<String, RouterReachability>) -> Unit,
    setInfo: (Map<String, ActiveRouterInfo>) -> Unit,
    showBusy: Boolean = true,
) {
    if (showBusy) setBusy(true)
    try {
        // The whole load is capped at 30 s.
        withTimeoutOrNull(30_000) {
            // A busy load passes a probe budget of 0, while the quiet background load passes 8,000
            // ms.
            val probeBudget = if (showBusy) 0L else 8_000L
            // The routers getter is called at each step, so both probes read the list held at that
            // moment rather than one captured when the load started.
            val reach = probeReachable(routers(), repository, timeoutMs = probeBudget)
            setReachable(reach)
            setInfo(fetchLiveRouterInfos(mutableStateOf(routers()), mutableStateOf(reach), repository))
        }
    } finally {
        if (showBusy) setBusy(false)
    }
}

/** Launches a full status load that shows the busy indicator. */
private fun probeAndLoad(
    scope: CoroutineScope,
    setBusy: (Boolean) -> Unit,
    routers: () -> List<RouterConfig>,
    repository: RouterRepository,
    setReachable: (Map<String, RouterReachability>) -> Unit,
    setInfo: (Map<String, ActiveRouterInfo>) -> Unit,
) {
    // Starts the load and returns at once; nothing here stops a second load from starting while
    // one is still running.
    scope.launch {
        loadStatus(setBusy, routers, repository, setReachable, setInfo, showBusy = true)
    }
}

/**
 * Reloads the routers from the repository, then starts a busy status load for them.
 */
private fun refresh(
    repository: RouterRepository,
    routers: () -> List<RouterConfig>,
    setRouters: (List<RouterConfig>) -> Unit,
    setActive: (String?) -> Unit,
    scope: CoroutineScope,
    setBusy: (Boolean) -> Unit,
    setReachable: (Map<String, RouterReachability>) -> Unit,
    setInfo: (Map<String, ActiveRouterInfo>) -> Unit,
) {
    // Generated names are fixed before listing, so the list read next already carries the
    // corrected labels.
    repository.healGeneratedRouterNames()
    // The list must be stored before probeAndLoad runs, because the load reads routers through the
    // getter and would otherwise probe the old list.
    setRouters(repository.listRouters())
    // A null active router leaves no card highlighted.
    setActive(repository.activeRouter?.id)
    probeAndLoad(
        scope,
        setBusy,
        routers,
        repository,
        setReachable,
        setInfo,
    )
}
