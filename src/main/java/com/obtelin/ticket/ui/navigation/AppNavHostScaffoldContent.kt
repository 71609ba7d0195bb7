/*
 * Builds the main Scaffold and feeds one shared set of navigation and connection state into its
 * three slots. The top bar, bottom bar and content all receive the same showChrome flag and
 * current route. The top bar and the content both get the same mutable states: pathKind,
 * networkSwitching, reachRequest and reachable. A change made through either slot is therefore
 * seen by the other on recomposition. Only the content slot gets the cloud session, API client,
 * preferences, start destination and paidAccess.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.material3.DrawerState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.data.cloud.CloudUser
import com.obtelin.ticket.data.cloud.ObteLinApiClient
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.ConnectionKind
import kotlinx.coroutines.CoroutineScope

/**
 * Scaffold principal : barre supérieure, barre de navigation inférieure et contenu de navigation.
 */
@Composable
internal fun AppNavHostScaffoldContent(
    showChrome: Boolean,
    current: String?,
    activeRouterId: State<String?>,
    pathKind: MutableState<ConnectionKind>,
    scope: CoroutineScope,
    drawerState: DrawerState,
    navController: NavHostController,
    repo: RouterRepository,
    networkSwitching: MutableState<Boolean>,
    reachRequest: MutableState<Int>,
    reachable: MutableState<Boolean>,
    networkMessage: MutableState<String?>,
    sessionWarning: State<String?>,
    cloudUser: State<CloudUser?>,
    cloudSession: CloudSession,
    cloudApi: ObteLinApiClient,
    sessionBusy: MutableState<Boolean>,
    paidAccess: Boolean,
    start: String,
    prefs: AppPreferences,
    hasRouter: Boolean,
) {
    Scaffold(
        topBar = topBar@ {
            // The top bar also gets the scope, drawer state and repository, so it can act on the
            // router connection itself.
            AppNavHostTopBar(showChrome, current, activeRouterId, pathKind, scope, drawerState, navController, repo, networkSwitching, reachRequest, reachable)
        },
        bottomBar = bottomBar@ {
            // The bottom bar needs only the chrome flag, the current route and the controller it
            // navigates with.
            AppNavHostBottomBar(showChrome, current, navController)
        },
        content = content@ { padding ->
            AppNavHostContent(padding, showChrome, scope, repo, networkMessage, networkSwitching, reachable, reachRequest, pathKind, sessionWarning, cloudUser, cloudSession, cloudApi, sessionBusy, current, paidAccess, navController, activeRouterId, start, prefs, hasRouter)
        },
    )
}
