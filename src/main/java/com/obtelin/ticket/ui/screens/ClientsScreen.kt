/*
 * Shows the active router's hotspot clients in three tabs: live connections (0), accounts (1) and
 * a locally kept session history (2). Each tab filters its list with one shared search box. Every
 * load goes through reload(), which cancels any load still running and runs loadConnections under
 * a 20-second timeout. loadConnections writes its results into this screen's state through
 * callbacks. A LaunchedEffect keyed on the tab and router polls every 15 seconds, except on the
 * accounts tab, which loads once. formatBytes turns byte counts into readable sizes.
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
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
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.db.SessionObservation
import com.obtelin.ticket.domain.model.HotspotActiveUser
import com.obtelin.ticket.domain.model.HotspotUserInfo
import com.obtelin.ticket.ui.components.JpEmptyState
import com.obtelin.ticket.ui.components.JpLoadingCard
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Clock

import org.koin.compose.currentKoinScope

@Composable
fun ClientsScreen(onSelected: (String) -> Unit = {}) {
    val koinScope = currentKoinScope()
    // The repository is looked up once per Koin scope rather than on every recomposition.
    val repository = remember(koinScope) { koinScope.get<RouterRepository>() }
    val scope = rememberCoroutineScope()
    // The holders are handed on to the rows (SessionItemContent, ActiveUserItemContent, UserInfoItemContent).
    val tabState = remember { mutableStateOf(0) }
    var tab by tabState
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val activeState = remember { mutableStateOf<List<HotspotActiveUser>>(emptyList()) }
    var active by activeState
    val accountsState = remember { mutableStateOf<List<HotspotUserInfo>>(emptyList()) }
    var accounts by accountsState
    var query by remember { mutableStateOf("") }
    val historyState = remember { mutableStateOf<List<SessionObservation>>(emptyList()) }
    var history by historyState
    // Holds the load in flight, so reload() can cancel it and the polling loop can wait for it to
    // finish.
    val loadJobState = remember { mutableStateOf<Job?>(null) }
    var loadJob by loadJobState
    val updatedAtState = remember { mutableStateOf("") }
    var updatedAt by updatedAtState
    // This is read on each recomposition, and a change of router restarts the polling effect
    // below.
    val routerId = repository.activeRouter?.id

    // Calling this again before a load finishes cancels the earlier load, so only one load is in
    // flight at a time.
    fun reload() {
        loadJob?.cancel()
        loading = true
        error = null
        // The tab is captured at launch, so switching tabs during a load does not change which
        // data that load requests.
        val selectedTab = tab
        loadJob = scope.launch {
            try {
                withTimeout(20_000) {
                    loadConnections(selectedTab, repository, { rows -> history = rows }, { rows -> active = rows }, { message -> error = message }, { rows -> accounts = rows })
                }
                // The error callback may have set an error inside loadConnections, so the
                // timestamp moves forward only on a load that reported no error.
                if (error == null) {
                    updatedAt = Clock.System.now().toString()
                }
            } catch (timeout: TimeoutCancellationException) {
                // On a timeout only the error changes, so the lists keep the rows from the last
                // good read.
                error = "Le site ne répond pas dans le délai. Dernières données conservées."
            } catch (cancelled: CancellationException) {
                // TimeoutCancellationException extends CancellationException, so the timeout
                // clause must stay above this one. Rethrowing lets a cancel from reload() or from
                // leaving the screen end the coroutine without showing an error.
                throw cancelled
            } catch (exception: Exception) {
                error = exception.message
            } finally {
                // This clears the spinner on every exit path: success, timeout, failure or
                // cancellation, unless a newer load has replaced this one.
                if (loadJob === coroutineContext[Job]) loading = false
            }
        }
    }

    // A change of tab or router cancels this loop and starts a new one, which loads at once. After
    // each load finishes it waits 15 seconds, so the real period is 15 seconds plus the load time.
    // The accounts tab (1) loads once and stops.
    LaunchedEffect(tab, routerId) {
        while (true) {
            reload()
            loadJob?.join()
            if (tab == 1) break
            delay(15_000)
        }
    }

    Column(Modifier.fillMaxSize().padding(ObteLinSpacing.screen), verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.md)) {
        JpScreenHeader(Strings.clients)
        TabRow(
            selectedTabIndex = tab,
            containerColor = MaterialTheme.colorScheme.surface,
            contentColor = ObteLinColors.magenta,
            indicator = { tabPositions ->
                TabRowDefaults.SecondaryIndicator(Modifier.tabIndicatorOffset(tabPositions[tab]), color = ObteLinColors.magenta)
            },
        ) {
            Tab(
                selected = tab == 0,
                onClick = { tab = 0 },
                text = { Text(Strings.online) },
                selectedContentColor = ObteLinColors.magenta,
                unselectedContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Tab(
                selected = tab == 1,
                onClick = { tab = 1 },
                text = { Text(Strings.accounts) },
                selectedContentColor = ObteLinColors.magenta,
                unselectedContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Tab(selected = tab == 2, onClick = { tab = 2 }, text = { Text("Historique") })
        }
        // Indicateur de chargement (20 s max).
        JpLoadingCard(loading, "Actualisation des connexions", "Lecture du routeur • délai maximum 20 secondes")
        // The note about polling is hidden on the accounts tab, because that tab is not polled.
        if (tab != 1) {
            Text(
                "Actualisation toutes les 15 s • ${active.size} connexions lors de la dernière lecture",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Stays hidden until the first load that reports no error.
        if (updatedAt.isNotBlank()) {
            Text("Dernière lecture : $updatedAt", style = MaterialTheme.typography.labelSmall)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // Disabled while loading, so a manual refresh cannot cancel a load that is already
            // running.
            OutlinedButton(onClick = { reload() }, enabled = !loading, shape = MaterialTheme.shapes.medium) { Text(Strings.refresh) }
            if (loading) {
                CircularProgressIndicator(modifier = Modifier.size(28.dp), color = ObteLinColors.magenta, strokeWidth = 2.dp)
            }
        }
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(Strings.search) },
            singleLine = true,
            shape = MaterialTheme.shapes.medium,
        )
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        val q = query
        // The filters are recomputed on each recomposition. A blank query keeps every row, and
        // otherwise matching ignores case. For example, "ab" matches a user "AB12" or an address
        // containing "ab".
        val visibleActive = active.filter { q.isBlank() || it.user.contains(q, true) || it.address.contains(q, true) }
        val visibleAccounts = accounts.filter { q.isBlank() || it.name.contains(q, true) || it.profile.contains(q, true) }

        when (tab) {
            2 -> {
                Text(
                    "500 dernières observations locales, conservées 90 jours. Une disparition indique une fin observée ; l’heure exacte de déconnexion et les sessions hors surveillance ne sont pas connues.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // History entries match the query on username or address, like the live
                // connections.
                val visible = history.filter { q.isBlank() || it.username.contains(q, true) || it.address.contains(q, true) }
                if (visible.isEmpty() && !loading) JpEmptyState("Aucune session observée", subtitle = "Le suivi se construit lors des lectures des connexions actives.")
                // Keying items by id keeps each row's item state attached to the same entry when
                // the list refreshes.
                LazyColumn(verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm)) { items(visible.size, key = { visible[it].id }) { SessionItemContent(visible).invoke(this, it) } }
            }
            0 -> {
                // État vide explicite, masqué pendant le chargement.
                if (visibleActive.isEmpty() && !loading) JpEmptyState(Strings.noData, subtitle = Strings.online)
                else LazyColumn(verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm)) {
                    items(visibleActive.size, key = { visibleActive[it].id }) {
                        ActiveUserItemContent(visibleActive, scope, repository, loadJobState, tabState, loadingState, errorState, historyState, activeState, accountsState, updatedAtState).invoke(this, it)
                    }
                }
            }
            else -> {
                // The else branch handles tab 1, the accounts, and passes onSelected down so that
                // picking an account reaches the caller.
                if (visibleAccounts.isEmpty() && !loading) JpEmptyState(Strings.noData, subtitle = Strings.accounts)
                else LazyColumn(verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm)) {
                    items(visibleAccounts.size, key = { visibleAccounts[it].id }) {
                        UserInfoItemContent(visibleAccounts, { info -> onSelected(info.name) }, scope, repository, loadJobState, tabState, loadingState, errorState, historyState, activeState, accountsState, updatedAtState).invoke(this, it)
                    }
                }
            }
        }
    }
}

/**
 * Inputs below 1024 are shown as plain bytes, and this includes negative numbers, such as "-5 B".
 * Larger values are divided by 1024 for each unit step up to TB. Any size beyond that stays in TB
 * with a larger number.
 */
fun formatBytes(bytes: Long): String {
    if (bytes < 1024) return "$bytes B"
    val units = listOf("KB", "MB", "GB", "TB")
    var value = bytes.toDouble() / 1024
    var index = 0
    // Example: 1,572,864 gives 1536.0 after the first division, then 1.5 after this loop divides
    // once more, so the result is in MB.
    while (value >= 1024 && index < units.lastIndex) { value /= 1024; index++ }
    // The value is cut down to one decimal, not rounded. For example, 2047 bytes is 1.999 KB,
    // which becomes 19 after times 10 and toLong, so it shows "1.9 KB".
    return "${(value * 10).toLong() / 10.0} ${units[index]}"
}
