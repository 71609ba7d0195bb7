/*
 * The app's menu: the drawer's sections and the bottom bar's top-level destinations. Entries whose
 * route is not in the navigation graph stay hidden, so the menu offers only screens that exist.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.CardMembership
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.Cookie
import androidx.compose.material.icons.filled.DataUsage
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.DoorFront
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Hub
import androidx.compose.material.icons.filled.Lan
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.ManageAccounts
import androidx.compose.material.icons.filled.MonitorHeart
import androidx.compose.material.icons.filled.NetworkCheck
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.RocketLaunch
import androidx.compose.material.icons.filled.Router
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.SettingsEthernet
import androidx.compose.material.icons.filled.SettingsInputAntenna
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material.icons.filled.Sell
import androidx.compose.material.icons.filled.TravelExplore
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material.icons.filled.WifiTethering
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.obtelin.ticket.ui.i18n.Strings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The drawer's sections; labels are read when the menu is drawn, in the current language. */
internal fun menuSections(): List<MenuSection> = listOf(
    MenuSection(Strings.tr("Ventes", "Sales"), listOf(
        MenuEntry(Routes.DASHBOARD, Strings.tr("Accueil", "Home"), Icons.Default.Home),
        MenuEntry(Routes.TICKETS, Strings.tickets, Icons.Default.ConfirmationNumber),
        MenuEntry(Routes.VOUCHERS, Strings.vouchersByProfile, Icons.Default.ConfirmationNumber),
        MenuEntry(Routes.PLANS, Strings.plans, Icons.Default.Sell),
        MenuEntry(Routes.CLIENTS, Strings.clients, Icons.Default.People),
        MenuEntry(Routes.NAMED_ACCOUNTS, Strings.tr("Comptes nommés", "Named accounts"), Icons.Default.Badge),
        MenuEntry(Routes.EXPIRY, Strings.expiry, Icons.Default.Schedule),
        MenuEntry(Routes.REPORTS, Strings.reports, Icons.Default.Assessment),
    )),
    MenuSection(Strings.tr("Réseau", "Network"), listOf(
        MenuEntry(Routes.HOTSPOT, Strings.hotspotMgmt, Icons.Default.WifiTethering),
        MenuEntry(Routes.WIZARD, Strings.tr("Assistant hotspot", "Hotspot wizard"), Icons.Default.AutoFixHigh),
        MenuEntry(Routes.COOKIES, Strings.cookies, Icons.Default.Cookie),
        MenuEntry(Routes.PORTAL, Strings.portal, Icons.Default.Language),
        MenuEntry(Routes.PORTAL_STUDIO, Strings.tr("Studio du portail", "Portal studio"), Icons.Default.Palette),
        MenuEntry(Routes.BYPASS, Strings.tr("Sans portail", "Portal-free"), Icons.Default.DoorFront),
        MenuEntry(Routes.IP_BINDINGS, Strings.tr("Liaisons IP", "IP bindings"), Icons.Default.Link),
        MenuEntry(Routes.PPPOE, Strings.tr("Abonnés PPPoE", "PPPoE subscribers"), Icons.Default.SettingsEthernet),
        MenuEntry(Routes.USER_MANAGER, Strings.userManager, Icons.Default.ManageAccounts),
        MenuEntry(Routes.USAGE, Strings.tr("Contrôle d'usage", "Usage control"), Icons.Default.DataUsage),
        MenuEntry(Routes.SITE_SPEED, Strings.tr("Vitesse par site", "Site speed"), Icons.Default.Speed),
        MenuEntry(Routes.WIRELESS, Strings.wireless, Icons.Default.SettingsInputAntenna),
        MenuEntry(Routes.WIFI_CONFIG, Strings.wifiConfig, Icons.Default.Wifi),
        MenuEntry(Routes.WIFI_HUB, Strings.tr("Wi-Fi", "Wi-Fi"), Icons.Default.Wifi),
        MenuEntry(Routes.CAPSMAN, Strings.capsman, Icons.Default.Hub),
        MenuEntry(Routes.PORTS, Strings.tr("Ports", "Ports"), Icons.Default.SettingsEthernet),
        MenuEntry(Routes.BRIDGE, Strings.tr("Pont", "Bridge"), Icons.Default.Lan),
        MenuEntry(Routes.DHCP_LEASES, Strings.dhcpLeases, Icons.Default.Devices),
        MenuEntry(Routes.FIREWALL, Strings.firewall, Icons.Default.Security),
        MenuEntry(Routes.DNS, "DNS", Icons.Default.Dns),
        MenuEntry(Routes.LAN_DEVICES, Strings.tr("Appareils du réseau local", "Local network devices"), Icons.Default.Devices),
        MenuEntry(Routes.NETWORK_MAP, Strings.tr("Carte réseau", "Network map"), Icons.Default.Hub),
    )),
    MenuSection(Strings.tr("Routeurs", "Routers"), listOf(
        MenuEntry(Routes.ROUTERS, Strings.tr("Routeurs", "Routers"), Icons.Default.Router),
        MenuEntry(Routes.FLEET, Strings.fleet, Icons.Default.Router),
        MenuEntry(Routes.HEALTH, Strings.tr("Santé des routeurs", "Router health"), Icons.Default.MonitorHeart),
        MenuEntry(Routes.MONITOR, Strings.monitor, Icons.Default.MonitorHeart),
        MenuEntry(Routes.CONSUMPTION, Strings.tr("Consommation", "Consumption"), Icons.Default.DataUsage),
        MenuEntry(Routes.ALERTS, Strings.alerts, Icons.Default.Notifications),
        MenuEntry(Routes.SHARING, Strings.tr("Transférer et partager", "Transfer and share"), Icons.Default.Share),
        MenuEntry(Routes.ROAMING, Strings.tr("Hotspot itinérant", "Roaming hotspot"), Icons.Default.TravelExplore),
        MenuEntry(Routes.TRAFFIC, Strings.trafficMonitor, Icons.Default.MonitorHeart),
        MenuEntry(Routes.NOTIFICATIONS, Strings.notificationsLabel, Icons.Default.Notifications),
        MenuEntry(Routes.NET_BOOST, Strings.tr("Internet, Starlink & VPN", "Internet, Starlink & VPN"), Icons.Default.RocketLaunch),
        MenuEntry(Routes.SPEED, Strings.tr("Diagnostic du débit", "Speed diagnosis"), Icons.Default.Speed),
    )),
    MenuSection(Strings.tr("À distance", "Remote"), listOf(
        MenuEntry(Routes.REMOTE, Strings.remote, Icons.Default.Public),
        MenuEntry(Routes.SECURITY, Strings.tr("Sécurité et VPN", "Security and VPN"), Icons.Default.VpnKey),
        MenuEntry(Routes.REMOTE_DIAGNOSTIC, Strings.remoteDiagnosticTitle, Icons.Default.NetworkCheck),
        MenuEntry(Routes.ASSIST, Strings.tr("Assistance à distance", "Remote assistance"), Icons.Default.SupportAgent),
        MenuEntry(Routes.SSH, Strings.routerConsole, Icons.Default.Terminal),
        MenuEntry(Routes.ROUTER_FILES, Strings.tr("Fichiers du routeur", "Router files"), Icons.Default.Folder),
    )),
    MenuSection(Strings.tr("Compte", "Account"), listOf(
        MenuEntry(Routes.ACCOUNT, Strings.cloudAccount, Icons.Default.AccountCircle),
        MenuEntry(Routes.SUBSCRIPTION, Strings.subscription, Icons.Default.CardMembership),
        MenuEntry(Routes.SETTINGS, Strings.tr("Paramètres", "Settings"), Icons.Default.Settings),
    )),
)

/** The bottom bar's top-level destinations. */
internal val BOTTOM_BAR_ROUTES = listOf(Routes.DASHBOARD, Routes.TICKETS, Routes.PLANS, Routes.CLIENTS, Routes.REPORTS)

/** True when the navigation graph holds [route]; false before the graph is set. */
internal fun NavHostController.hasRoute(route: String): Boolean =
    runCatching { graph.findNode(route) != null }.getOrDefault(false)

/** The label the menu gives [route], if any. */
internal fun menuLabel(route: String?): String? =
    menuSections().flatMap { it.entries }.firstOrNull { it.route == route }?.label

/** Drawer content: each section's entries that are in the graph; a tap closes the drawer and goes there. */
@Composable
internal fun AppNavHostDrawer(current: String?, navController: NavHostController, scope: CoroutineScope, drawerState: DrawerState) {
    // The drawer rebuilds the whole menu from menuSections() on each recomposition and asks
    // hasRoute once per entry. Before the graph is set, hasRoute catches the failure and returns
    // false for every route, so the sheet is drawn with no sections at all. A route added to the
    // graph later appears here on the next recomposition, with no change to the menu code. Tapping
    // an entry does not wait for the drawer to close before navigating.
    ModalDrawerSheet {
        // The sections hold 51 entries over five groups, which can be taller than the screen, so
        // the column scrolls. rememberScrollState keeps the scroll position across recompositions
        // while the drawer stays in composition. The padding is applied after verticalScroll, so
        // it sits inside the scrolling content and scrolls with it, rather than staying fixed
        // around the viewport.
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 16.dp)) {
            // Sections are walked in menuSections' order, and each is filtered separately. A
            // missing route hides only its own entry, and the rest of that section and the other
            // sections still show.
            menuSections().forEach { section ->
                val entries = section.entries.filter { navController.hasRoute(it.route) }
                // return@forEach ends only this section's lambda, acting like continue, so the
                // loop goes on with the next section. A section whose routes are all absent from
                // the graph is dropped with its title. For example, if none of the six Remote
                // routes were in the graph, no "Remote" heading would be drawn above an empty
                // list.
                if (entries.isEmpty()) return@forEach
                // The title is drawn only after the empty check above, so every heading shown has
                // at least one tappable entry under it.
                Text(section.title, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
                // An entry is highlighted when its route string equals current, which AppNavHost
                // reads from the back stack's top destination. The tap launches
                // drawerState.close() in the shell's scope, because close is a suspending
                // animation, and then calls navController.go at once. Closing and navigating
                // therefore run side by side, and navigation does not wait for the drawer to
                // finish sliding away.
                entries.forEach { entry ->
                    NavigationDrawerItem(
                        label = { Text(entry.label) },
                        icon = { Icon(entry.icon, null) },
                        selected = entry.route == current,
                        onClick = {
                            scope.launch { drawerState.close() }
                            navController.go(entry.route)
                        },
                    )
                }
            }
        }
    }
}
