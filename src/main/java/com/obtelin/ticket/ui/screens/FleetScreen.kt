/*
 * Shows every saved router with a live reachability status, a search box, an offline-only filter
 * and counters for total and online sites. State lives in remembered Compose variables and is
 * handed to top-level helpers as getter and setter lambdas, so the helpers always read the latest
 * values. refresh reloads the list and then calls probeAll, which launches probe; probe checks
 * routers four at a time and publishes results after each batch. A single Mutex makes sure only
 * one probe runs at a time, whether it comes from an account change, the periodic timer, the
 * refresh button or a list item.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterReachability
import com.obtelin.ticket.platform.ShareHelper
import com.obtelin.ticket.ui.components.JpAnim
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpEmptyState
import com.obtelin.ticket.ui.components.JpLoadingCard
import com.obtelin.ticket.ui.components.JpLottie
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing

import kotlin.coroutines.cancellation.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

import org.koin.compose.currentKoinScope

/**
 * Vue flotte : tous les routeurs sauvegardés, listés et pingés.
 */
@Composable
fun FleetScreen(
    onOpenRouter: () -> Unit = {},
    onAddRouter: () -> Unit = {},
    onManage: () -> Unit = {},
) {
    // Dependencies come from the current Koin scope; keying remember on that scope resolves each
    // one once per scope, not on every recomposition.
    val scope = currentKoinScope()
    val repository: RouterRepository = remember(scope) { scope.get() }
    val prefs: AppPreferences = remember(scope) { scope.get() }
    val session: CloudSession = remember(scope) { scope.get() }
    val share: ShareHelper = remember(scope) { scope.get() }
    val uiScope = rememberCoroutineScope()

    // These values are screen state; the helper functions change them only through the lambdas
    // passed in below.
    // Holders handed to the fleet card (FleetRouterItem), which writes them too.
    val routersState = remember { mutableStateOf(emptyList<RouterConfig>()) }
    var routers by routersState
    val activeIdState = remember { mutableStateOf<String?>(null) }
    var activeId by activeIdState
    val reachState = remember { mutableStateOf(emptyMap<String, RouterReachability>()) }
    var state by reachState
    val checkingState = remember { mutableStateOf(false) }
    var checking by checkingState
    val scanErrorState = remember { mutableStateOf<String?>(null) }
    var scanError by scanErrorState
    var query by remember { mutableStateOf("") }
    var offlineOnly by remember { mutableStateOf(false) }
    val checkedState = remember { mutableStateOf(0) }
    var checkedCount by checkedState
    // This lock is shared by every probe source, including the fleet cards, so starting an
    // unforced probe while one runs does nothing and a forced one waits its turn.
    val probeLock = remember { Mutex() }
    // The session user is observed so that changing accounts restarts the effect below.
    val user by session.user.collectAsState()
    val userId = user?.id

    // The effect restarts whenever the user id changes, including to or from null.
    LaunchedEffect(userId) {
        // Purge les résultats de l'éventuel compte précédent.
        routers = emptyList()
        state = emptyMap()
        // refresh is not a suspend function; its probe is launched on uiScope and outlives this
        // effect, but probe drops its results if the account changes mid-run.
        refresh(repository, { routers }, { routers = it }, { activeId = it }, uiScope, probeLock, session, { checking = it }, { checkedCount }, { checkedCount = it }, { scanError = it }, { state = it })
    }

    // The periodic refresh waits first, so it never repeats the probe that the user-id effect has
    // just started.
    LaunchedEffect(Unit) {
        while (true) {
            // The setting is read again on every pass, so changing it applies without recreating
            // the screen; a value of 0 or less pauses refreshing and it is checked again every 5
            // s.
            val sec = prefs.fleetRefreshSec
            if (sec > 0) {
                // A setting of 30 gives a 30_000 ms wait before the first periodic check.
                kotlinx.coroutines.delay(sec * 1000L)
                break
            }
            kotlinx.coroutines.delay(5_000L)
        }
        while (true) {
            // probe is called directly here, so this loop suspends until the check ends; if
            // another probe holds the lock, tryLock fails and this tick is skipped.
            if (routers.isNotEmpty()) {
                probe(probeLock, session, repository, { checking = it }, { checkedCount }, { checkedCount = it }, { scanError = it }, { routers }, { routers = it }, { state = it }, { activeId = it }, force = false)
            }
            while (true) {
                val sec = prefs.fleetRefreshSec
                if (sec > 0) {
                    kotlinx.coroutines.delay(sec * 1000L)
                    break
                }
                kotlinx.coroutines.delay(5_000L)
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.md),
    ) {
        JpScreenHeader(Strings.fleet, trailing = {
            if (checking) JpLottie(JpAnim.Sync, Modifier.size(36.dp))
        })
        Text(Strings.fleetHint, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)

        // The progress text reads checkedCount, which probe raises by one batch size at a time.
        JpLoadingCard(checking, "Vérification des points de vente", "$checkedCount / ${routers.size} sites • 4 vérifications simultanées maximum")
        scanError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        OutlinedTextField(query, { query = it }, modifier = Modifier.fillMaxWidth(), label = {}, singleLine = true)
        FilterChip(selected = offlineOnly, onClick = { offlineOnly = !offlineOnly }, label = {})
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs),
            verticalAlignment = Alignment.Top,
        ) {
            val total = routers.size
            // Only routers that answered have an entry in state, so routers that did not answer
            // count as neither online nor offline.
            val online = state.values.count { it.online }
            JpCard(Modifier.weight(1f), padding = ObteLinSpacing.sm) {
                Text(total.toString(), color = ObteLinColors.cyan, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                Text(Strings.manageRouters, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            }
            JpCard(Modifier.weight(1f), padding = ObteLinSpacing.sm) {
                Text(online.toString(), color = ObteLinColors.success, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                Text(Strings.online, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            }
            JpCard(Modifier.weight(1f), padding = ObteLinSpacing.sm) { FleetOfflineSummary(total, mutableStateOf(state)) }
        }
        // The button is disabled while checking, and a forced probe waits for the lock if a run
        // from elsewhere holds it.
        OutlinedButton(
            onClick = { probeAll(uiScope, probeLock, session, repository, { checking = it }, { checkedCount }, { checkedCount = it }, { scanError = it }, { routers }, { routers = it }, { state = it }, { activeId = it }) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !checking,
            shape = MaterialTheme.shapes.medium,
        ) { Text(if (checking) "..." else Strings.refreshAll) }

        // With no routers the empty state offers the add action in place of the list.
        if (routers.isEmpty()) {
            JpEmptyState(Strings.noRouter, actionText = Strings.addRouter, onAction = onAddRouter)
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm)) {
                // Le filtre ne garde que les sites connus et hors ligne.
                val filtered = routers.filter { router ->
                    (query.isBlank() || router.displayLabel().contains(query, ignoreCase = true) || router.host.contains(query, ignoreCase = true)) &&
                            (!offlineOnly || state[router.id]?.online == false)
                }
                // Items are keyed by router id, so ids must be unique; LazyColumn rejects
                // duplicate keys.
                items(filtered.size, key = { filtered[it].id }, itemContent = FleetRouterItem(filtered, activeIdState, reachState, repository, uiScope, probeLock, session, onOpenRouter, routersState, checkingState, checkedState, scanErrorState, onManage, share))
            }
        }
    }
}

// ── Ping parallèle ───────────────────────────────────────────────────────────

internal fun probeAll(
    uiScope: CoroutineScope,
    probeLock: Mutex,
    session: CloudSession,
    repository: RouterRepository,
    setChecking: (Boolean) -> Unit,
    getChecked: () -> Int,
    setChecked: (Int) -> Unit,
    setError: (String?) -> Unit,
    getRouters: () -> List<RouterConfig>,
    setRouters: (List<RouterConfig>) -> Unit,
    setReachable: (Map<String, RouterReachability>) -> Unit,
    setActive: (String?) -> Unit,
) {
    // Launching on uiScope returns at once to the click handler, and the job ends if the screen
    // leaves the composition.
    uiScope.launch {
        probe(probeLock, session, repository, setChecking, getChecked, setChecked, setError, getRouters, setRouters, setReachable, setActive, force = true)
    }
}

/**
 * Checks the reachability of every router in up to four parallel calls and publishes partial
 * results after each batch, then reloads the router list and active id from the repository.
 */
internal suspend fun probe(
    probeLock: Mutex,
    session: CloudSession,
    repository: RouterRepository,
    setChecking: (Boolean) -> Unit,
    getChecked: () -> Int,
    setChecked: (Int) -> Unit,
    setError: (String?) -> Unit,
    getRouters: () -> List<RouterConfig>,
    setRouters: (List<RouterConfig>) -> Unit,
    setReachable: (Map<String, RouterReachability>) -> Unit,
    setActive: (String?) -> Unit,
    force: Boolean,
) {
    // The lock is taken before the try block, so the finally block only unlocks a lock this call
    // actually took; a forced probe waits for it, other probes give up.
    if (force) probeLock.lock() else if (!probeLock.tryLock()) return
    setChecking(true)
    setChecked(0)
    setError(null)
    try {
        // The copy fixes the set of routers for this run, even if the list state changes while
        // probing.
        val list = getRouters().toList()
        // The starting account id is kept so results can be dropped if the user changes during the
        // run.
        val startedFor = session.user.value?.id
        val merged = LinkedHashMap<String, RouterReachability>()
        // Vérification bornée : 4 sites maximum en parallèle.
        list.chunked(4).forEach { batch ->
            val results = coroutineScope {
                // With 10 routers the batches hold 4, 4 and 2; coroutineScope waits for the whole
                // batch before the next one starts.
                batch.map { r ->
                    async {
                        // A failing probe becomes null instead of failing the batch, so one
                        // unreachable site does not stop the others.
                        r.id to runCatching { repository.probeRouter(r) }.getOrNull()
                    }
                }.awaitAll()
            }
            // Compte changé pendant la vérification : on abandonne ces résultats.
            if (session.user.value?.id != startedFor) return
            for ((id, reach) in results) {
                if (reach != null) merged[id] = reach
            }
            // For 10 routers the counter goes 4, 8, 10, because it adds the batch size and not
            // only the number of successful probes.
            setChecked(getChecked() + batch.size)
            // A new immutable copy is passed each time, so Compose sees a changed value and the
            // map stays private to this call.
            setReachable(merged.toMap())
        }
        // Les sites sans réponse restent à l'état inconnu ; on le signale.
        if (merged.size < list.size) {
            // The check compares successful results with the routers probed, so even one failed
            // probe shows this notice.
            setError("Certains sites n’ont pas répondu dans le délai. Leur état reste inconnu.")
        }
        // The list and active router are reloaded only after a probe that finished normally, not
        // after one dropped because of an account change.
        setRouters(repository.listRouters())
        setActive(repository.getActiveRouter()?.id)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it stops the coroutine and is not shown as a scan error.
        throw e
    } catch (e: Exception) {
        // If the exception has no message, the error is set to null and nothing is shown.
        setError(e.message)
    } finally {
        setChecking(false)
        probeLock.unlock()
    }
}

/** Recharge la liste et réinterroge la présence réseau de tous les sites existants. */
internal fun refresh(
    repository: RouterRepository,
    getRouters: () -> List<RouterConfig>,
    setRouters: (List<RouterConfig>) -> Unit,
    setActive: (String?) -> Unit,
    uiScope: CoroutineScope,
    probeLock: Mutex,
    session: CloudSession,
    setChecking: (Boolean) -> Unit,
    getChecked: () -> Int,
    setChecked: (Int) -> Unit,
    setError: (String?) -> Unit,
    setReachable: (Map<String, RouterReachability>) -> Unit,
) {
    // Router names are healed before the list is read, so the list that is shown and probed
    // includes the healed names.
    repository.healGeneratedRouterNames()
    setRouters(repository.listRouters())
    setActive(repository.getActiveRouter()?.id)
    // The probe launches asynchronously, so the list shows right away while reachability fills in
    // batch by batch.
    probeAll(uiScope, probeLock, session, repository, setChecking, getChecked, setChecked, setError, getRouters, setRouters, setReachable, setActive)
}
