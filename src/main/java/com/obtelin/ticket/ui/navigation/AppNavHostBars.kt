/*
 * The main scaffold's top and bottom bars. The top bar opens the drawer, names the current screen
 * and the active router, shows how that router is reached (a tap probes it again) and opens the
 * global search. The bottom bar switches between the top-level destinations in the graph. Both
 * stay hidden when showChrome is false.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.ConnectionKind
import com.obtelin.ticket.ui.components.ConnectionPathBadge
import com.obtelin.ticket.ui.i18n.Strings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * When showChrome is false the bar returns before drawing anything. The reachability states come
 * in as MutableStates only so that a tap on the badge can hand them on to refreshReachable, which
 * updates them.
 */
@Composable
internal fun AppNavHostTopBar(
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
) {
    if (!showChrome) return
    // The active router is read again from repo only when activeRouterId changes. Other
    // recompositions reuse the remembered value.
    val router = remember(activeRouterId.value) { repo.activeRouter }
    TopAppBar(
        title = {
            Column {
                // The title falls back to "ObteLin" when menuLabel finds no entry for the current
                // route, for example Routes.GLOBAL_SEARCH, which the menu does not list.
                Text(menuLabel(current) ?: "ObteLin", style = MaterialTheme.typography.titleMedium)
                // The router name line is drawn only while there is an active router, and the
                // connection badge below follows the same condition.
                router?.let { Text(it.name, style = MaterialTheme.typography.bodySmall) }
            }
        },
        navigationIcon = {
            IconButton(onClick = { scope.launch { drawerState.open() } }) {
                Icon(Icons.Default.Menu, Strings.tr("Menu", "Menu"))
            }
        },
        actions = {
            if (router != null) ConnectionPathBadge(
                pathKind.value,
                Modifier.clickable { refreshReachable(scope, networkSwitching, reachRequest, repo, reachable, pathKind) },
            )
            if (navController.hasRoute(Routes.GLOBAL_SEARCH)) {
                // The search button appears only when the graph holds the search route, so the bar
                // never offers a destination that does not exist.
                IconButton(onClick = { navController.goTo(Routes.GLOBAL_SEARCH) }, content = GlobalSearchIconLambda)
            }
        },
    )
}

@Composable
internal fun AppNavHostBottomBar(showChrome: Boolean, current: String?, navController: NavHostController) {
    // When chrome is hidden the bottom bar draws nothing, so the scaffold gets no bottom bar.
    if (!showChrome) return
    // Entries keep the drawer's order, not the order of BOTTOM_BAR_ROUTES. With the current
    // sections that gives Dashboard, Tickets, Plans, Clients, Reports. A route listed in
    // BOTTOM_BAR_ROUTES but missing from menuSections never shows, because its label and icon come
    // from the menu entry.
    val entries = menuSections().flatMap { it.entries }
        .filter { it.route in BOTTOM_BAR_ROUTES && navController.hasRoute(it.route) }
    // If none of the bottom-bar routes are in the graph, no empty NavigationBar is drawn.
    if (entries.isEmpty()) return
    // An item is selected only when its route equals the current route, so on any other screen,
    // such as one reached from the drawer, no item is highlighted.
    NavigationBar {
        entries.forEach { entry ->
            NavigationBarItem(
                selected = entry.route == current,
                onClick = { navController.go(entry.route) },
                icon = { Icon(entry.icon, null) },
                label = { Text(entry.label) },
            )
        }
    }
}
