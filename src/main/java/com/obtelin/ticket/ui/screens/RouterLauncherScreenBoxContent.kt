/*
 * Draws the router launcher screen's main column: a header with counts and quota, a banner, a card
 * for routers found on the local network, and notices for plan limits and incoming transfers.
 * Below these it shows one of three bodies, chosen from the router list and the loading flag:
 * skeletons while loading, an empty state, or a pull-to-refresh list with an action footer. Every
 * piece of screen state arrives as a shared MutableState holder, and child composables get the
 * same holders. A write made anywhere, such as a refresh filling routers or a tap setting
 * showRecovery, therefore recomposes every reader here.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.routeros.DiscoveredRouter
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterReachability
import com.obtelin.ticket.ui.components.JpActionCard
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpEmptyState
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.components.JpStageProgress
import com.obtelin.ticket.ui.components.JpTone
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Bundles the callbacks, the repository, the coroutine scope and the MutableState holders that the
 * screen's parts share, so Content can pass them down without owning any state. lanNew is a plain
 * List and not a state holder, so a new scan result reaches this code only through a new instance.
 */
private class RouterLauncherScreenBoxContent(
    private val session: CloudSession,
    private val onUpgrade: () -> Unit,
    private val lanNew: List<DiscoveredRouter>,
    private val onSharing: () -> Unit,
    private val scope: CoroutineScope,
    private val repo: RouterRepository,
    private val routers:        androidx.compose.runtime.MutableState<List<RouterConfig>>,
    private val reachMap:       androidx.compose.runtime.MutableState<Map<String, RouterReachability>>,
    private val loading:        androidx.compose.runtime.MutableState<Boolean>,
    private val onAddRouter: () -> Unit,
    private val prefs: AppPreferences,
    private val lanScanning: androidx.compose.runtime.MutableState<Boolean>,
    private val limitMsg:       androidx.compose.runtime.MutableState<Boolean>,
    private val ignoredLan: androidx.compose.runtime.MutableState<Set<String>>,
    private val incomingTransfers: androidx.compose.runtime.MutableState<Int>,
    private val onManage: () -> Unit,
    private val showRecovery:   androidx.compose.runtime.MutableState<Boolean>,
    private val infoMap: androidx.compose.runtime.MutableState<Map<String, LauncherInfo>>,
    private val query:          androidx.compose.runtime.MutableState<String>,
    private val filter:         androidx.compose.runtime.MutableState<String>,
    private val onOpen: (Boolean) -> Unit,
    private val onRepair: () -> Unit,
    private val onDetails: () -> Unit,
    private val renameTarget:   androidx.compose.runtime.MutableState<RouterConfig?>,
    private val removeTarget:   androidx.compose.runtime.MutableState<RouterConfig?>,
) {
    // Although this is a BoxScope extension, its children are laid out by a full-size Column. The
    // weight used on the pull-to-refresh box below therefore comes from the Column's scope, not
    // the box's.
    @Composable
    fun BoxScope.Content() {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
        // En-tête : compteurs + quota.
        val onlineCount = reachMap.value.count { it.value.online }
        // The online count tallies values in reachMap, not entries in routers; with three entries
        // of which two are online it shows 2. total reads routers.value.size, so both numbers
        // update when a refresh writes either holder.
        LauncherHeader(
            total = routers.value.size,
            online = onlineCount,
            quotaLabel = quotaLabel(routers.value.size, session.allowedRouters(),
                session.subscriptionLapsed),
            loading = loading.value,
            onUpgrade = onUpgrade,
        )

        // Bandeau de quota de routeurs.
        RouterQuotaBanner(onUpgrade)

        // Routeurs détectés sur le réseau local mais pas encore ajoutés.
        androidx.compose.animation.AnimatedVisibility(visible = lanNew.isNotEmpty()) {
            // Gets the writable lanScanning, routers, limitMsg and ignoredLan holders, so actions
            // in the LAN card can change the list, the limit notice and the ignored set that this
            // screen reads. The surrounding AnimatedVisibility slides it in and out as lanNew
            // becomes non-empty or empty.
            LanNewRoutersContent(
                lanNew = lanNew,
                session = session,
                onAddRouter = onAddRouter,
                prefs = prefs,
                lanScanning = lanScanning,
                routers = routers,
                limitMsg = limitMsg,
                ignoredLan = ignoredLan,
            )
        }

        // Sits outside the empty/list branch, so this notice shows whenever limitMsg is set, even
        // before any router exists.
        if (limitMsg.value) {
            Text(
                text = Strings.tr(
                    "Votre abonnement est complet : passez à une formule supérieure pour ajouter ce routeur.",
                    "Your plan is full: upgrade to add this router.",
                ),
                style = MaterialTheme.typography.bodySmall,
                color = ObteLinColors.error,
                modifier = Modifier.padding(horizontal = ObteLinSpacing.screen),
            )
        }

        // Routeurs offerts par un autre compte.
        if (incomingTransfers.value > 0) {
            // Shown only for a positive count; the count is put into both language strings, and
            // the View action hands off to onSharing.
            JpActionCard(
                title = Strings.tr(
                    "${incomingTransfers.value} routeur(s) vous sont proposés",
                    "${incomingTransfers.value} router(s) offered to you",
                ),
                subtitle = Strings.tr(
                    "Un autre compte vous cède des routeurs. Acceptez-les pour les gérer ici.",
                    "Another account is giving you routers.",
                ),
                tone = JpTone.Info,
                actionLabel = Strings.tr("Voir", "View"),
                onAction = onSharing,
                modifier = Modifier.padding(horizontal = ObteLinSpacing.screen),
            )
        }

        // Si le plan autorise moins de routeurs que le total, un encadré le signale.
        val allowed = session.allowedRouters()
        // The range check needs allowed to be non-negative and strictly below the router count.
        // With allowed 2 and 3 routers the card appears; with allowed 3 and 3 routers, or a
        // negative allowed, it does not.
        if (allowed in 0 until routers.value.size) {
            JpCard(containerColor = ObteLinColors.error.copy(alpha = 0.12f)) {
                AllowedLimitContent(
                    allowed = allowed,
                    session = session,
                    routers = routers,
                    onManage = onManage,
                    onUpgrade = onUpgrade,
                )
            }
        }

        // Choosing the body from both the list and the loading flag keeps an empty list during a
        // fetch from showing the "no router" state.
        if (routers.value.isEmpty()) {
            if (loading.value) {
                // Chargement : squelettes + étape en cours tant que la liste arrive.
                Column(
                    modifier = Modifier.fillMaxSize()
                        .padding(horizontal = ObteLinSpacing.screen),
                    verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm),
                ) {
                    JpStageProgress(
                        text = Strings.tr(
                            "Récupération de vos routeurs depuis votre compte…",
                            "Fetching your routers from your account…",
                        ),
                    )
                    // Draws three placeholder rows while the first fetch runs.
                    repeat(3) { LauncherSkeleton() }
                }
            } else {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The add action goes through addOrWarn with the same arguments as the
                    // footer's add button, so both entry points act the same way.
                    JpEmptyState(
                        title = Strings.noRouter,
                        hint = Strings.selectRouterHint,
                        actionLabel = Strings.addRouter,
                        onAction = { addOrWarn(session, onAddRouter, routers, limitMsg) },
                    )
                    // Only sets showRecovery; the recovery flow itself is shown wherever that
                    // holder is read.
                    TextButton(onClick = { showRecovery.value = true }) {
                        Text(
                            text = Strings.tr("Je change de téléphone", "I'm changing phones"),
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
            }
            }
        } else {
            // isRefreshing is bound to loading, so the spinner stays until refreshRouters clears
            // that flag. The refresh runs in the given scope and writes routers, reachMap, infoMap
            // and loading. weight(1f) gives the list the Column's leftover height and keeps the
            // footer on screen.
            PullToRefreshBox(
                isRefreshing = loading.value,
                onRefresh    = { scope.launch { refreshRouters(repo, routers, reachMap, infoMap, loading) } },
                modifier     = Modifier.fillMaxWidth().weight(1f),
            ) {
                // Gets query, filter, renameTarget and removeTarget as holders, so search and
                // rename/remove requests made inside the list are visible to whatever reads those
                // holders.
                RouterListContent(
                    query = query,
                    filter = filter,
                    session = session,
                    onUpgrade = onUpgrade,
                    repo = repo,
                    onOpen = onOpen,
                    onRepair = onRepair,
                    onDetails = onDetails,
                    loading = loading,
                    reachMap = reachMap,
                    routers = routers,
                    infoMap = infoMap,
                    renameTarget = renameTarget,
                    removeTarget = removeTarget,
                )
            }

            // Message de limite + pied d'actions regroupé en deux lignes.
            Column(
                modifier = Modifier.fillMaxWidth()
                    .padding(ObteLinSpacing.screen),
                verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm),
            ) {
                // This second limit notice appears only in the list branch. It comes after the
                // list, so it sits just above the add and reconnect buttons.
                if (limitMsg.value) {
                    Text(
                        Strings.routerLimitReached,
                        color = ObteLinColors.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    TextButton(onClick = onUpgrade, modifier = Modifier.fillMaxWidth()) {}
                }
                // Ligne 1 — action principale : Ajouter, à côté de Reconnecter.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm),
                    verticalAlignment     = Alignment.Top,
                ) {
                    // enabled comes from session.canAddRouter with the current count, so the
                    // button follows the plan as routers are added or removed.
                    JpPrimaryButton(
                        text = Strings.addRouter,
                        onClick = { addOrWarn(session, onAddRouter, routers, limitMsg) },
                        modifier = Modifier.weight(1f),
                        enabled = session.canAddRouter(routers.value.size),
                        false,
                    )
                    // Disabled while loading is true, so a reconnect cannot start while a refresh
                    // or another reconnect is still running. It launches reconnectRouters on the
                    // same scope, which updates the same four holders as a pull-to-refresh.
                    OutlinedButton(
                        onClick = { scope.launch { reconnectRouters(repo, routers, reachMap, infoMap, loading) } },
                        modifier = Modifier.weight(1f),
                        enabled = !loading.value,
                        shape = MaterialTheme.shapes.medium,
                    ) {
                        // Gets the loading holder itself rather than its value, so the label can
                        // follow the loading state.
                        ReconnectButtonLabel(loading)
                    }
                    // Ligne 2 — accès secondaires, chacun flexible : récupération multi-appareil
                    // à gauche, partage à droite.
                }
                // The two secondary buttons each take weight(1f), so they split the row evenly
                // whatever their content.
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Récupération multi-appareil.
                    TextButton(
                        onClick = { showRecovery.value = true },
                        modifier = Modifier.weight(1f),
                    ) {}
                    TextButton(
                        onClick = onSharing,
                        modifier = Modifier.weight(1f),
                    ) {}
                }
            }
        }
        }
    }
}
