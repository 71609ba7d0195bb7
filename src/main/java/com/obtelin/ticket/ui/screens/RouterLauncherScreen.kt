/*
 * Renders the home launcher: the account's routers with live reachability, routers seen on the
 * local network that are not yet in the account, and actions to open, repair, detail, rename,
 * remove or add a router. The screen composable keeps all state in remembered MutableState holders
 * and passes those holders to top-level suspend helpers, which write their results back so the UI
 * recomposes. Loading follows a fixed order. reloadFromCloud empties the lists, runs the cloud
 * steps and rereads the router list, then probeAll fills the reachability and system-info maps.
 * Afterwards reprobeQuietly repeats the probe in the background without clearing anything. The
 * local-network scan and the background probe both run only while the lifecycle is RESUMED.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.repository.reconcileFromCloud
import com.obtelin.ticket.data.routeros.DiscoveredRouter
import com.obtelin.ticket.data.routeros.LanWatch
import com.obtelin.ticket.data.routeros.PendingRouterSetup
import com.obtelin.ticket.data.routeros.RouterScanner
import com.obtelin.ticket.data.routeros.scanLocalStream
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterFamily
import com.obtelin.ticket.domain.model.RouterModelCatalog
import com.obtelin.ticket.domain.model.RouterProtocol
import com.obtelin.ticket.domain.model.RouterReachability
import com.obtelin.ticket.platform.JpSound
import com.obtelin.ticket.platform.SoundFx
import com.obtelin.ticket.ui.components.AuroraBackground
import com.obtelin.ticket.ui.components.HealthItem
import com.obtelin.ticket.ui.components.JpAnim
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpLottie
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.components.JpHealthStrip
import com.obtelin.ticket.ui.components.JpPulseDot
import com.obtelin.ticket.ui.components.JpTone
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import zenrolia.composeapp.generated.resources.Res
import zenrolia.composeapp.generated.resources.app_icon_1024
import zenrolia.composeapp.generated.resources.cd_repair_router
import zenrolia.composeapp.generated.resources.cd_router_offline
import zenrolia.composeapp.generated.resources.cd_router_online
import zenrolia.composeapp.generated.resources.launcher_details_link
import zenrolia.composeapp.generated.resources.launcher_reach_checking
import zenrolia.composeapp.generated.resources.launcher_reach_offline
import zenrolia.composeapp.generated.resources.launcher_reach_online
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.currentKoinScope

// Intervalles de la sonde de fond : court tant qu'un routeur est hors ligne, long quand tout répond.
private const val LAUNCHER_POLL_OFFLINE_MS = 6_000L
/**
 * The loop at 196 uses this longer interval only when every router reports online. An empty list,
 * or any router that is offline or not yet probed, keeps the 6 s interval.
 */
private const val LAUNCHER_POLL_ONLINE_MS = 15_000L

/**
 * Endpoint à ouvrir pour un routeur, en cohérence avec la pastille : si la sonde le
 * joint par son IP distante (et pas en local) et qu'il a un VPN enregistré, on se
 * connecte via le VPN.
 */
internal fun launcherEndpoint(router: RouterConfig, reach: RouterReachability?): String {
    // The VPN is used only when the probe reaches the router remotely and not locally. A null
    // reach (probe not finished) or a router reachable on the LAN falls through to the displayed
    // API endpoint. Example: remote=true, local=false and a recorded VPN endpoint gives the VPN
    // endpoint; local=true gives displayApiEndpoint even if remote is also true. This is the same
    // local/remote test that openRouter applies.
    val overSecureWan = reach != null && reach.remote && !reach.local
    val vpn = router.vpnEndpoint(RouterProtocol.API)
    return if (overSecureWan && vpn != null) vpn else router.displayApiEndpoint()
}

/**
 * Lanceur d'accueil : liste des routeurs du compte avec leur joignabilité (vert en
 * ligne, rouge hors ligne), routeurs détectés sur le réseau local et ajout manuel.
 */
@Composable
fun RouterLauncherScreen(
    onOpen: (fromConfig: Boolean) -> Unit,
    onAddRouter: () -> Unit,
    onUpgrade: () -> Unit = {},
    onRepair: () -> Unit = {},
    onDetails: () -> Unit = {},
    onUnlock: () -> Unit = {},
    onSettings: () -> Unit = {},
) {
    // Each dependency below is resolved once per Koin scope through remember(scope), so
    // recompositions do not fetch it again.
    val scope = currentKoinScope()
    val repo = remember(scope) { scope.get<RouterRepository>() }
    // Compteur de transferts entrants.
    var incomingTransfers by remember { mutableStateOf(0) }
    // Runs once per composition. A failed call or a missing incoming list leaves the counter at 0,
    // which keeps the plain settings label in the header.
    LaunchedEffect(Unit) { incomingTransfers = repo.routerTransfers().getOrNull()?.incoming?.size ?: 0 }
    val prefs = remember(scope) { scope.get<AppPreferences>() }
    val scanner = remember(scope) { scope.get<RouterScanner>() }
    // ── Routeurs du réseau local absents du compte : détectés par le scan,
    //    jamais ajoutés d'eux-mêmes. ──
    val foundRouters = remember { mutableStateOf<List<DiscoveredRouter>>(emptyList()) }
    // True while the scan stream runs; NewLanRoutersCard shows it as a small spinner.
    val foundScanning = remember { mutableStateOf(false) }
    // Read from preferences only once. After that, ignoreFound updates both this state and the
    // preference, so the two stay equal.
    val ignoredLan = remember { mutableStateOf(prefs.ignoredLanRouters) }
    // This is a plain set, not state, so adding keys never triggers a recomposition. It lives only
    // as long as this composition, so a router can be announced again after the screen leaves and
    // returns.
    val announcedLan = remember { mutableSetOf<String>() }
    val session = remember(scope) { scope.get<CloudSession>() }
    // Scope tied to this composition, used by button handlers (remove, refresh). Their work is
    // cancelled if the screen leaves.
    val scope2 = rememberCoroutineScope()
    // Quota de routeurs atteint lors d'un ajout.
    val limitReached = remember { mutableStateOf(false) }

    val routers = remember { mutableStateOf<List<RouterConfig>>(emptyList()) }
    // Keyed by router id. A missing entry means the router has not been probed yet; cards render
    // that as checking, and the header and filters count it as not online.
    val reachability = remember { mutableStateOf<Map<String, RouterReachability>>(emptyMap()) }
    // Infos système par routeur (/system/resource).
    val systemInfo = remember { mutableStateOf<Map<String, LauncherInfo>>(emptyMap()) }
    // Starts true so the skeleton and the sync animation show before the first reload finishes.
    val loading = remember { mutableStateOf(true) }
    // Routeur en cours de renommage.
    val renamingConfig = remember { mutableStateOf<RouterConfig?>(null) }
    // Recherche + filtre de statut, conservés (rememberSaveable).
    val searchQuery = rememberSaveable { mutableStateOf("") }
    // These keys must match the filter row at 297 and the when at 311; any other value shows every
    // router. rememberSaveable keeps the query and filter across configuration changes.
    val statusFilter = rememberSaveable { mutableStateOf("ALL") } // ALL / ONLINE / OFFLINE
    val showRecovery = remember { mutableStateOf(false) }
    // Retrait d'un routeur du compte, avec confirmation.
    val removingConfig = remember { mutableStateOf<RouterConfig?>(null) }
    // True while a removal request runs. It disables both dialog buttons and blocks dismissal.
    val removingState = remember { mutableStateOf(false) }

    // Rechargement à chaque changement d'utilisateur de la session (la session peut
    // s'initialiser après la première composition).
    val activeUserId = session.user.collectAsState().value?.id
    // Keyed on the user id, so a first reload may run with a null id and a second full reload runs
    // once the session publishes its user. A change of account restarts the effect and cancels a
    // reload still in progress.
    LaunchedEffect(activeUserId) {
        reloadFromCloud(repo, routers, reachability, systemInfo, loading)
    }

    // ── Scan du réseau local tant que le lanceur est au premier plan. ──
    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(lifecycleOwner) {
        // repeatOnLifecycle cancels the block when the screen drops below RESUMED and starts it
        // again on resume, so each return to the screen starts a fresh scan.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            foundScanning.value = true
            runCatching {
                // Each emission replaces the whole found list. runCatching keeps a scan error
                // inside this block, so the flag below is cleared whether the stream ends or
                // fails.
                scanner.scanLocalStream { foundRouters.value = it }
            }
            foundScanning.value = false
        }
    }
    // Son une fois par nouveau routeur du réseau local absent du compte.
    val newLan = LanWatch.newcomers(foundRouters.value, routers.value, ignoredLan.value)
    // The key is the sorted, joined set of newcomer keys, so the effect restarts only when that
    // set changes, not when the scan reorders it. Example: newcomers A then B give the same key as
    // B then A.
    LaunchedEffect(newLan.map(LanWatch::key).sorted().joinToString()) {
        // Only keys not yet announced in this composition count. A single sound plays per batch,
        // however many routers are fresh.
        val fresh = newLan.filterNot { LanWatch.key(it) in announcedLan }
        if (fresh.isNotEmpty()) {
            announcedLan += fresh.map(LanWatch::key)
            SoundFx.play(JpSound.NewRouter)
        }
    }

    // ── Sonde de joignabilité de fond tant que le lanceur est au premier plan :
    //    rapprochée tant qu'un routeur est hors ligne, espacée quand tout répond. ──
    LaunchedEffect(lifecycleOwner) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (true) {
                val current = routers.value
                // Read on every turn, so the interval follows the latest probe. Example: three
                // routers with one offline or unprobed give a 6 s wait; all three online give 15
                // s.
                val allOnline = current.isNotEmpty() && current.all { reachability.value[it.id]?.online == true }
                delay(if (allOnline) LAUNCHER_POLL_ONLINE_MS else LAUNCHER_POLL_OFFLINE_MS)
                // The delay comes before the probe, so the first background probe runs one
                // interval after resume rather than at once.
                reprobeQuietly(routers, repo, reachability, systemInfo)
            }
        }
    }

    // ── Confirmation de retrait du compte ──
    removingConfig.value?.let { target ->
        AlertDialog(
            onDismissRequest = { if (!removingState.value) removingConfig.value = null },
            title = { Text(Strings.tr("Retirer « ${target.displayLabel()} » du compte ?", "Remove « ${target.displayLabel()} » from the account?")) },
            text = {
                Text(
                    Strings.tr(
                        "Le routeur sera détaché du compte et ses données de licence effacées.\n\n" +
                            "Pour le réutiliser, faites un reset (bouton reset du RB) puis réactivez-le avec son code d'activation : " +
                            "le reset efface la liaison précédente, indispensable pour l'activer sur un autre compte.",
                        "The router is detached from the account and its license data is erased.\n\n" +
                            "To reuse it, reset it (the RB reset button) then reactivate it with its activation code: " +
                            "the reset clears the previous binding, needed to activate it on another account.",
                    ),
                )
            },
            confirmButton = {
                TextButton(
                    enabled = !removingState.value,
                    onClick = {
                        scope2.launch {
                            // Order of steps: the flag shows the spinner and locks the dialog; any
                            // removal failure is swallowed by runCatching; the dialog closes; then
                            // the list is reread and reprobed whatever the outcome.
                            removingState.value = true
                            runCatching { repo.removeRouter(target) }
                            removingConfig.value = null
                            removingState.value = false
                            routers.value = repo.listRouters()
                            reprobeQuietly(routers, repo, reachability, systemInfo)
                        }
                    },
                ) {
                    // While the removal runs, the spinner replaces the red label and the button
                    // stays disabled.
                    if (removingState.value) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                    } else {
                        Text(Strings.tr("Retirer du compte", "Remove from account"), color = ObteLinColors.error)
                    }
                }
            },
            dismissButton = {
                TextButton(onClick = { removingConfig.value = null }, enabled = !removingState.value) {
                    Text(Strings.tr("Annuler", "Cancel"))
                }
            },
        )
    }

    AuroraBackground {
        Column(modifier = Modifier.fillMaxSize()) {
            // Both snapshots are read once per recomposition, so the header counts, filters and
            // cards all use the same data.
            val all = routers.value
            val reachMap = reachability.value
            LauncherHeader(
                total = all.size,
                online = all.count { reachMap[it.id]?.online == true },
                label = if (incomingTransfers > 0) {
                    Strings.tr("Paramètres · $incomingTransfers transfert(s) entrant(s)", "Settings · $incomingTransfers incoming transfer(s)")
                } else {
                    Strings.tr("Paramètres", "Settings")
                },
                syncing = loading.value,
                onAccount = onSettings,
            )
            if (newLan.isNotEmpty()) {
                // Shown only while newcomers exist. Adding one goes through addFound and the same
                // quota check as the manual add button.
                NewLanRoutersCard(
                    list = newLan,
                    scanning = foundScanning.value,
                    onAdd = { addFound(session, onAddRouter, routers, limitReached, it) },
                    onIgnore = { ignoreFound(prefs, ignoredLan, it) },
                )
            }
            // Set by addOrWarn when the quota refuses an add, and cleared by the next accepted
            // add.
            if (limitReached.value) {
                Column(Modifier.padding(horizontal = ObteLinSpacing.screen, vertical = ObteLinSpacing.xs)) {
                    JpCard {
                        Text(
                            Strings.tr("Limite de routeurs atteinte pour votre offre.", "Router limit reached for your plan."),
                            style = MaterialTheme.typography.bodyMedium,
                            color = ObteLinColors.error,
                        )
                        JpPrimaryButton(Strings.tr("Changer d'offre", "Upgrade"), onClick = onUpgrade)
                    }
                }
            }
            OutlinedTextField(
                value = searchQuery.value,
                onValueChange = { searchQuery.value = it },
                placeholder = { Text(Strings.tr("Rechercher un routeur", "Search a router")) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = ObteLinSpacing.screen),
            )
            Row(
                modifier = Modifier.padding(horizontal = ObteLinSpacing.screen),
                horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm),
            ) {
                listOf(
                    "ALL" to Strings.tr("Tous", "All"),
                    "ONLINE" to Strings.tr("En ligne", "Online"),
                    "OFFLINE" to Strings.tr("Hors ligne", "Offline"),
                ).forEach { (key, text) ->
                    TextButton(onClick = { statusFilter.value = key }) {
                        Text(text, fontWeight = if (statusFilter.value == key) FontWeight.Bold else FontWeight.Normal)
                    }
                }
            }
            // The query is trimmed, so spaces alone match everything. Matching is a
            // case-insensitive substring test on displayLabel.
            val query = searchQuery.value.trim()
            val visible = all.filter { router ->
                val online = reachMap[router.id]?.online == true
                val matchesQuery = query.isEmpty() || router.displayLabel().contains(query, ignoreCase = true)
                // A router with no probe result counts as offline here, so the OFFLINE filter also
                // lists routers still being checked. Example: OFFLINE filter with no reach entry
                // gives online=false, so the router is shown.
                val matchesStatus = when (statusFilter.value) {
                    "ONLINE" -> online
                    "OFFLINE" -> !online
                    else -> true
                }
                matchesQuery && matchesStatus
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = ObteLinSpacing.screen),
                verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm),
            ) {
                // reloadFromCloud empties the list before its cloud steps, so the skeleton shows
                // during every full reload, not only the first. Background probes never empty the
                // list, so they never show it.
                if (loading.value && all.isEmpty()) {
                    LauncherSkeleton()
                }
                visible.forEach { router ->
                    LauncherRouterCard(
                        router = router,
                        reach = reachMap[router.id],
                        info = systemInfo.value[router.id],
                        onOpen = { openRouter(session, onUnlock, repo, onOpen, routers, reachability, router) },
                        onRepair = { repairRouter(repo, onRepair, router) },
                        onDetails = { detailsRouter(repo, onDetails, router) },
                        onRename = { renameRouter(renamingConfig, router) },
                        onRemove = { removingConfig.value = router },
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = ObteLinSpacing.screen, vertical = ObteLinSpacing.md),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm),
            ) {
                JpPrimaryButton(
                    Strings.tr("Ajouter un routeur", "Add a router"),
                    onClick = { addOrWarn(session, onAddRouter, routers, limitReached) },
                )
                // Manual refresh reruns the full reload: the list empties, the cloud steps run
                // again and every router is reprobed.
                TextButton(onClick = { scope2.launch { reloadFromCloud(repo, routers, reachability, systemInfo, loading) } }) {
                    Text(Strings.tr("Actualiser", "Refresh"))
                }
                TextButton(onClick = { showRecovery.value = true }) {
                    Text(Strings.tr("Récupérer", "Recover"))
                }
            }
        }
    }

    // A restored router is only added to the list here. Its pill stays on checking until the next
    // background probe fills the reachability map.
    if (showRecovery.value) RouterRecoveryDialog(
        onDismiss = { showRecovery.value = false },
        onRestored = { routers.value = repo.listRouters() },
    )

    // ── Renommage du tile (alias local) ──
    renamingConfig.value?.let { target ->
        RenameRouterDialog(
            currentName = target.displayLabel(),
            onDismiss = { renamingConfig.value = null },
            onConfirm = { newName ->
                repo.renameRouter(target.id, newName)
                renamingConfig.value = null
                routers.value = repo.listRouters()
            },
        )
    }
}

/**
 * En-tête du lanceur : icône, titre, libellé cliquable et indicateurs synthétiques
 * (Routeurs / En ligne / Hors ligne).
 */
@Composable
internal fun LauncherHeader(
    total: Int,
    online: Int,
    label: String,
    syncing: Boolean,
    onAccount: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = ObteLinSpacing.screen, vertical = ObteLinSpacing.md),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm),
    ) {
        // Ligne du haut : icône de l'app + titre + libellé, animation pendant la synchro.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.md),
        ) {
            Image(
                painter = painterResource(Res.drawable.app_icon_1024),
                contentDescription = "ObteLin",
                modifier = Modifier.size(48.dp).clip(RoundedCornerShape(14.dp)),
            )
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    Strings.tr("Mes routeurs", "My routers"),
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    color = ObteLinColors.textPrimary,
                )
                // The secondary label doubles as the entry to settings and carries the
                // incoming-transfer count.
                Text(
                    label,
                    style = MaterialTheme.typography.bodySmall,
                    color = ObteLinColors.textSecondary,
                    modifier = Modifier.clickable(onClick = onAccount),
                )
            }
            // The sync animation shows only while a reload or full probe runs.
            if (syncing) JpLottie(JpAnim.Sync, modifier = Modifier.size(36.dp))
        }
        // Indicateurs compacts sous le titre.
        val hors = (total - online).coerceAtLeast(0)
        // The offline count is clamped at zero. It turns red only when not syncing, because
        // probeAll empties the reachability map at its start, and every router would otherwise
        // look offline during a sync. Example: four routers with one online, not syncing, shows 3
        // in red; the same during a sync shows it neutral.
        JpHealthStrip(
            listOf(
                HealthItem(Strings.tr("Routeurs", "Routers"), "$total", JpTone.Info),
                HealthItem(Strings.tr("En ligne", "Online"), "$online", if (online > 0) JpTone.Good else JpTone.Neutral),
                HealthItem(Strings.tr("Hors ligne", "Offline"), "$hors", if (hors > 0 && !syncing) JpTone.Bad else JpTone.Neutral),
            ),
        )
    }
}

/**
 * Squelette de chargement reprenant la silhouette d'un tile, au lieu d'un simple
 * spinner.
 */
@Composable
internal fun LauncherSkeleton() {
    val pulse = rememberInfiniteTransition(label = "skeleton")
    // Alpha swings between 0.25 and 0.55 over 900 ms, then runs back, forever.
    val alpha by pulse.animateFloat(
        initialValue = 0.25f,
        targetValue = 0.55f,
        animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse),
        label = "a",
    )
    JpCard {
        Row(
            horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(76.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(ObteLinColors.surfaceElevated.copy(alpha = alpha + 0.30f)),
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Box(Modifier.fillMaxWidth(0.7f).height(16.dp).clip(CircleShape).background(ObteLinColors.surfaceElevated.copy(alpha = alpha + 0.30f)))
                Box(Modifier.fillMaxWidth(0.45f).height(12.dp).clip(CircleShape).background(ObteLinColors.surfaceElevated.copy(alpha = alpha)))
                Box(Modifier.fillMaxWidth(0.6f).height(12.dp).clip(CircleShape).background(ObteLinColors.surfaceElevated.copy(alpha = alpha)))
            }
        }
    }
}

/**
 * Une carte routeur du lanceur : identité, modèle, pastille de joignabilité et
 * actions (réparer, détails, supprimer).
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun LauncherRouterCard(
    router: RouterConfig,
    reach: RouterReachability?,
    info: LauncherInfo?,
    onOpen: () -> Unit,
    onRepair: () -> Unit = {},
    onDetails: () -> Unit = {},
    onRename: () -> Unit = {},
    onRemove: () -> Unit = {},
) {
    // A null reach counts as offline for the icon, the description and the pill motion. Only the
    // pill color and label tell checking apart from offline.
    val online = reach?.online == true
    // The board name from live system info wins over the stored one. Blank strings count as
    // absent, so describe may receive null.
    val rawBoard = info?.res?.boardName?.takeIf { it.isNotBlank() } ?: router.boardName.takeIf { it.isNotBlank() }
    // A null result (unknown or missing board) hides the family line at 522.
    val model = RouterModelCatalog.describe(rawBoard)
    val pillColor = when {
        reach == null -> ObteLinColors.textMuted // vérification en cours
        online -> ObteLinColors.success
        else -> ObteLinColors.error
    }

    JpCard(
        tint = MaterialTheme.colorScheme.surface,
        elevation = 0.dp,
    ) {
        // Tap = ouvrir la fiche ; tap long = renommer le tile.
        Row(
            modifier = Modifier.combinedClickable(onClick = onOpen, onLongClick = onRename),
            horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Famille du modèle, si le catalogue la connaît.
            val protoFamily = model.family.takeIf { it != RouterFamily.UNKNOWN }?.label
            // Couleur choisie pour le tile, sinon celle de la pastille.
            val identityColor = router.tileColorArgb
                ?.let { androidx.compose.ui.graphics.Color(it.toLong()) } ?: pillColor
            // The icon follows online state. The color comes from tileColorArgb, widened to Long
            // for Color's Long constructor, or else matches the pill. The shape comes from the
            // stored tag.
            RouterIdentityTile(
                icon = if (online) Icons.Filled.Wifi else Icons.Filled.WifiOff,
                color = identityColor,
                shape = RouterTileShape.fromTag(router.tileShapeTag),
                contentDescription = if (online) stringResource(Res.string.cd_router_online) else stringResource(Res.string.cd_router_offline),
            )
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    router.displayLabel(),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    color = ObteLinColors.textPrimary,
                )
                if (protoFamily != null) {
                    Text(
                        protoFamily,
                        fontSize = 10.sp,
                        color = ObteLinColors.primary,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                }
                // Identité : numéro de série enregistré + version RouterOS.
                val routerId = router.serialNumber.takeIf { it.isNotBlank() }
                // Example: version "7.14.3 (stable)" gives "7.14.3". A null or blank version hides
                // that chip.
                val kernel = info?.res?.version?.substringBefore(' ')?.takeIf { it.isNotBlank() }
                // The row is drawn only when at least one chip has a value.
                if (routerId != null || kernel != null) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        if (routerId != null) MetricChip("ID $routerId")
                        if (kernel != null) MetricChip("RouterOS $kernel")
                    }
                }
                // Mesures live (/system/resource) : CPU / RAM / uptime, si le routeur les donne.
                val live = info?.res?.let { r ->
                    buildList {
                        // A non-numeric CPU load is skipped rather than shown as zero.
                        add("CPU ${r.cpuLoadPercent}%")
                        val total = r.totalMemory
                        val free = r.freeMemory
                        // RAM needs both numbers and a positive total, which avoids a division by
                        // zero. Multiplying before dividing keeps integer precision. Example:
                        // total 268435456, free 67108864 gives 201326592*100/268435456 = 75, so
                        // "RAM 75%".
                        if (total > 0) {
                            add("RAM ${(total - free) * 100 / total}%")
                        }
                        r.uptime.takeIf { it.isNotBlank() }?.let { add(it) }
                    }.joinToString(" · ")
                }?.takeIf { it.isNotEmpty() }
                if (live != null) {
                    Text(
                        live,
                        fontSize = 10.sp,
                        color = ObteLinColors.textSecondary,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Pastille : vérification en cours, en ligne ou hors ligne.
                ReachPill(
                    label = when {
                        // The three labels match the three pill colors chosen at 488: checking for
                        // a null reach, online, offline.
                        reach == null -> stringResource(Res.string.launcher_reach_checking)
                        online -> stringResource(Res.string.launcher_reach_online)
                        else -> stringResource(Res.string.launcher_reach_offline)
                    },
                    online = online,
                )
                // Réparation guidée.
                IconButton(onClick = onRepair, modifier = Modifier.size(34.dp)) {
                    // The repair action sets this router active before the guided repair opens
                    // (see repairRouter).
                    Icon(Icons.Filled.Build, contentDescription = stringResource(Res.string.cd_repair_router),
                        tint = ObteLinColors.secondary, modifier = Modifier.size(20.dp))
                }
                // Détails = la fiche complète du routeur.
                TextButton(
                    onClick = onDetails,
                    colors = ButtonDefaults.textButtonColors(contentColor = ObteLinColors.textSecondary),
                ) { Text(stringResource(Res.string.launcher_details_link), fontSize = 11.sp) }
                // Retrait du compte, sur confirmation.
                TextButton(
                    onClick = onRemove,
                    colors = ButtonDefaults.textButtonColors(contentColor = ObteLinColors.textMuted),
                ) { Text(Strings.tr("Supprimer", "Delete"), fontSize = 11.sp) }
            }
        }
    }
}

/**
 * Petite pastille de texte (identifiant, version…) d'une carte routeur.
 */
@Composable
private fun MetricChip(text: String) {
    Text(
        text,
        modifier = Modifier
            .clip(CircleShape)
            .background(ObteLinColors.surfaceElevated)
            .padding(horizontal = 8.dp, vertical = 3.dp),
        style = MaterialTheme.typography.labelSmall,
        color = ObteLinColors.textSecondary,
    )
}

/**
 * Badge de joignabilité : point pulsant et libellé vert tant que le routeur répond,
 * point éteint et libellé atténué sinon.
 */
@Composable
private fun ReachPill(label: String, online: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The dot pulses only for an online router; checking and offline both show it still.
        JpPulseDot(pulsing = online, size = 9.dp)
        Text(
            label,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Medium,
            color = if (online) ObteLinColors.success else ObteLinColors.textMuted,
        )
    }
}

/**
 * Carte des routeurs détectés sur le réseau local et absents du compte (hors
 * routeurs ignorés). « Ajouter » lance l'ajout, « ignorer » ne le propose plus.
 */
@Composable
private fun NewLanRoutersCard(
    list: List<DiscoveredRouter>,
    scanning: Boolean,
    onAdd: (DiscoveredRouter) -> Unit,
    onIgnore: (DiscoveredRouter) -> Unit,
) {
    Column(Modifier.padding(horizontal = ObteLinSpacing.screen, vertical = ObteLinSpacing.xs)) {
        JpCard(tint = ObteLinColors.success.copy(alpha = 0.13f)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm)) {
                JpPulseDot(pulsing = true)
                Column(Modifier.weight(1f)) {
                    // Example: one newcomer gives the singular title; three give the "3 new
                    // routers" wording.
                    Text(
                        if (list.size == 1) Strings.tr("Nouveau routeur détecté sur ce Wi-Fi", "New router found on this Wi-Fi")
                        else Strings.tr("${list.size} nouveaux routeurs détectés sur ce Wi-Fi", "${list.size} new routers found on this Wi-Fi"),
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        Strings.tr("Pas encore dans votre compte. Ajoutez-le en un clic.", "Not in your account yet. Add it in one tap."),
                        style = MaterialTheme.typography.bodySmall,
                        color = ObteLinColors.textSecondary,
                    )
                }
                if (scanning) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            }
            list.forEach { r ->
                Row(Modifier.fillMaxWidth().padding(top = ObteLinSpacing.sm), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm)) {
                    Column(Modifier.weight(1f)) {
                        // LanWatch decides whether the identity is a factory default; if so, a
                        // "new" suffix is appended.
                        val factory = LanWatch.isFactoryName(r.identity)
                        // A blank identity is replaced by a fixed fallback name, so the line is
                        // never empty.
                        Text(
                            r.identity.ifBlank { "MikroTik" } + if (factory) " · ${Strings.tr("neuf", "new")}" else "",
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // Blank parts are dropped so no empty separators appear. Example: board
                        // "RB1", version "7.14 (stable)" and a blank host give "RB1 · 7.14".
                        Text(
                            listOf(r.board, r.version.substringBefore(' '), r.host).filter { it.isNotBlank() }.joinToString(" · "),
                            style = MaterialTheme.typography.bodySmall,
                            color = ObteLinColors.textSecondary,
                        )
                    }
                    // Both buttons act on this single entry: add goes to addFound, ignore goes to
                    // ignoreFound.
                    JpPrimaryButton(Strings.tr("Ajouter", "Add"), onClick = { onAdd(r) }, fullWidth = false)
                    TextButton(onClick = { onIgnore(r) }) { Text(Strings.tr("ignorer", "ignore")) }
                }
            }
        }
    }
}

/**
 * Full probe used after a reload. It clears reachability and system info first, so every pill goes
 * back to checking and the online count drops to zero until results arrive.
 */
private suspend fun probeAll(
    loading: MutableState<Boolean>,
    targetState: MutableState<Map<String, RouterReachability>>,
    systemInfo: MutableState<Map<String, LauncherInfo>>,
    routers: MutableState<List<RouterConfig>>,
    repo: RouterRepository,
) {
    loading.value = true
    targetState.value = emptyMap()
    systemInfo.value = emptyMap()
    try {
        // Bounded to 30 s. On timeout withTimeoutOrNull returns null, and results written before
        // then stay. coroutineScope does not return until every child coroutine started inside has
        // finished.
        withTimeoutOrNull(30_000) {
            coroutineScope {
                probeAllRouters(routers, repo, targetState, systemInfo)
            }
        }
    } finally {
        // finally clears loading after success, timeout, error or cancellation, so the sync
        // animation cannot stay on.
        loading.value = false
    }
}

/**
 * Recharge la liste depuis le cloud puis la sonde ; les commandes du cloud sont
 * réconciliées avant le chargement.
 */
internal suspend fun reloadFromCloud(
    repo: RouterRepository,
    routers: MutableState<List<RouterConfig>>,
    targetState: MutableState<Map<String, RouterReachability>>,
    systemInfo: MutableState<Map<String, LauncherInfo>>,
    loading: MutableState<Boolean>,
) {
    // Everything is cleared first, so routers from a previous user never show while the new data
    // loads.
    routers.value = emptyList()
    targetState.value = emptyMap()
    systemInfo.value = emptyMap()
    loading.value = true
    // Commandes du cloud d'abord, bornées à 20 s ; un échec n'interrompt pas le chargement.
    runCatching { withTimeoutOrNull(20_000) { repo.reconcileFromCloud() } }
    // Répare les noms de routeurs générés.
    runCatching { repo.healGeneratedRouterNames() }
    // Synchronise le VPN depuis le cloud avant la sonde.
    runCatching { repo.syncVpnFromCloud() }
    // The list is reread only after the three cloud steps, so it includes their changes. Only the
    // reconcile (20 s) and the probe (30 s) are time-bounded here; the two middle steps have no
    // bound.
    routers.value = repo.listRouters()
    // Sonde de joignabilité, bornée à 30 s.
    probeAll(loading, targetState, systemInfo, routers, repo)
}

/**
 * Background variant of probeAll. It sets no loading flag and clears nothing, so existing pills
 * stay until new results replace them.
 */
internal suspend fun reprobeQuietly(
    routers: MutableState<List<RouterConfig>>,
    repo: RouterRepository,
    targetState: MutableState<Map<String, RouterReachability>>,
    systemInfo: MutableState<Map<String, LauncherInfo>>,
) {
    // Takes a snapshot: routers added during this probe wait for the next turn of the loop.
    val currentRouters = routers.value
    // With no routers there is nothing to probe; the loop simply waits another interval.
    if (currentRouters.isEmpty()) return
    withTimeoutOrNull(30_000) {
        coroutineScope {
            ReprobeQuietlyBatch(currentRouters, repo, targetState, systemInfo).launchAll(this)
        }
    }
}

/**
 * Ouvre un routeur depuis le lanceur : déverrouillage requis si le routeur n'est pas
 * déverrouillé pour la session, activation du routeur, choix du lien (local ou
 * distant) selon la sonde, puis ouverture.
 */
internal fun openRouter(
    session: CloudSession,
    onUnlock: () -> Unit,
    repo: RouterRepository,
    onOpen: (fromConfig: Boolean) -> Unit,
    routers: MutableState<List<RouterConfig>>,
    reachability: MutableState<Map<String, RouterReachability>>,
    router: RouterConfig,
) {
    // Unlock is checked by the router's position in the current list. A router not found (idx -1)
    // skips the check.
    val idx = routers.value.indexOfFirst { it.id == router.id }
    if (idx >= 0 && !session.isRouterUnlocked(idx)) {
        onUnlock()
        return
    }
    // The router is made active before the remote switch and navigation, so the next screen works
    // on it.
    repo.setActive(router.id)
    val reach = reachability.value[router.id]
    // The remote switch changes only when a probe result exists and the router has public access;
    // otherwise the stored useRemote stays.
    if (reach != null && router.hasPublicAccess()) {
        // Lien distant seulement si le routeur répond à distance et pas en local.
        val viaVpn = !reach.local && reach.remote
        // Written only when it differs. Example: local=false, remote=true and useRemote=false
        // leads to setUseRemote(true).
        if (viaVpn != router.useRemote) repo.setUseRemote(viaVpn, router.id)
    }
    // fromConfig is true when there is no probe result or the router is offline, and false only
    // for a router confirmed online.
    onOpen(reach == null || !reach.online)
}

/** « Réparer » — active ce routeur puis ouvre la réparation guidée. */
internal fun repairRouter(repo: RouterRepository, onRepair: () -> Unit, router: RouterConfig) {
    // Making the router active first lets the repair flow act on this router rather than the
    // previously active one.
    repo.setActive(router.id)
    onRepair()
}

/** « Détails » — active ce routeur puis ouvre sa fiche. */
internal fun detailsRouter(repo: RouterRepository, onDetails: () -> Unit, router: RouterConfig) {
    // Same order as repair: set active, then open the detail screen.
    repo.setActive(router.id)
    onDetails()
}

internal fun renameRouter(
    renamingConfig: MutableState<RouterConfig?>,
    router: RouterConfig,
) {
    // A non-null value opens RenameRouterDialog; onSave and onDismiss reset it to null.
    renamingConfig.value = router
}

internal fun addOrWarn(
    session: CloudSession,
    onAddRouter: () -> Unit,
    routers: MutableState<List<RouterConfig>>,
    limitReached: MutableState<Boolean>,
) {
    // Au-delà du quota du compte, l'ajout est bloqué et un avertissement s'affiche.
    if (session.canAddRouter(routers.value.size)) {
        // Clears any earlier warning so the limit card disappears once an add is accepted.
        limitReached.value = false
        onAddRouter()
    } else {
        // Shows the limit card with its upgrade button instead of opening the add flow.
        limitReached.value = true
    }
}

/** Ajoute un routeur découvert sur le réseau local : le mémorise pour l'assistant
 *  d'ajout puis suit le chemin d'ajout normal (quota). */
internal fun addFound(
    session: CloudSession,
    onAddRouter: () -> Unit,
    routers: MutableState<List<RouterConfig>>,
    limitReached: MutableState<Boolean>,
    found: DiscoveredRouter,
) {
    // Stored before the quota check, so the pending setup is set even when the limit refuses the
    // add.
    PendingRouterSetup.set(found)
    addOrWarn(session, onAddRouter, routers, limitReached)
}

/** Ignore un routeur découvert : sa clé est mémorisée dans les préférences et il n'est plus proposé. */
internal fun ignoreFound(
    prefs: AppPreferences,
    ignoredLan: MutableState<Set<String>>,
    found: DiscoveredRouter,
) {
    // The state is updated first, so the newcomers list drops this router on the next
    // recomposition; then the whole set is persisted.
    ignoredLan.value = ignoredLan.value + LanWatch.key(found)
    prefs.ignoredLanRouters = ignoredLan.value
}
