/*
 * The app's navigation as App() shows it after the start flow: the state the shell shares
 * (controller, drawer, reachability of the active router, cloud session), the start route, the
 * menu drawer and the main scaffold. Network changes re-check the active router.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.data.cloud.ObteLinApiClient
import com.obtelin.ticket.data.monitor.RouterMonitor
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.ConnectionKind
import com.obtelin.ticket.platform.networkChanges
import kotlinx.coroutines.delay
import org.koin.compose.koinInject

/** How long the shell shows the reconnect line once the attempt is over. */
private const val NETWORK_MESSAGE_SHOWN_MS = 5_000L

@Composable
fun AppNavHost(prefs: AppPreferences) {
    val repo = koinInject<RouterRepository>()
    val cloudSession = koinInject<CloudSession>()
    val cloudApi = koinInject<ObteLinApiClient>()
    val monitor = koinInject<RouterMonitor>()
    val navController = rememberNavController()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()

    val current = navController.currentBackStackEntryAsState().value?.destination?.route
    val activeRouterId = repo.activeRouterId.collectAsState()
    val cloudUser = cloudSession.user.collectAsState()
    val sessionWarning = cloudSession.warning.collectAsState()
    val subscription by cloudSession.subscription.collectAsState()
    val pathKind = remember { mutableStateOf(ConnectionKind.CHECKING) }
    val networkSwitching = remember { mutableStateOf(false) }
    val reachRequest = remember { mutableStateOf(0) }
    val reachable = remember { mutableStateOf(true) }
    val networkMessage = remember { mutableStateOf<String?>(null) }
    val sessionBusy = remember { mutableStateOf(false) }

    val hasRouter = remember(activeRouterId.value) { repo.listRouters().isNotEmpty() }
    // Keyed on the collected user and subscription, so a change of either recomputes it.
    val paidAccess = remember(cloudUser.value, subscription) { cloudSession.isPremium }
    // The start flow: the plan choice for a signed-in account that has not decided yet, then the
    // launcher once a router is saved, else router setup.
    val start = remember {
        cloudSession.restoreFromCache()
        when {
            cloudSession.needsPlanChoice(prefs.activationDecided) -> Routes.ACTIVATE
            hasRouter -> Routes.LAUNCHER
            else -> Routes.SETUP
        }
    }
    val showChrome = current != null && current !in START_FLOW_ROUTES

    // The router monitor runs from the start when the alerts are switched on.
    LaunchedEffect(monitor) { monitor.startIfEnabled(scope) }
    // The reconnect line is shown once: a few seconds after the attempt ends, it is cleared.
    LaunchedEffect(networkMessage.value, networkSwitching.value, showChrome) {
        if (networkMessage.value != null && !networkSwitching.value && showChrome) {
            delay(NETWORK_MESSAGE_SHOWN_MS)
            networkMessage.value = null
        }
    }
    // Each network change (and the first value, at start) looks for the active router again.
    LaunchedEffect(repo) {
        val reconnect = RouterReconnectLambda(repo, reachRequest, networkSwitching, reachable, pathKind, networkMessage)
        networkChanges().collect { reconnect(it) }
    }
    // A newly chosen router is probed at once.
    LaunchedEffect(activeRouterId.value) {
        refreshReachable(scope, networkSwitching, reachRequest, repo, reachable, pathKind)
    }

    ModalNavigationDrawer(
        drawerContent = { AppNavHostDrawer(current, navController, scope, drawerState) },
        drawerState = drawerState,
        gesturesEnabled = showChrome,
    ) {
        AppNavHostScaffoldContent(
            showChrome, current, activeRouterId, pathKind, scope, drawerState, navController, repo,
            networkSwitching, reachRequest, reachable, networkMessage, sessionWarning, cloudUser,
            cloudSession, cloudApi, sessionBusy, paidAccess, start, prefs, hasRouter,
        )
    }
}
