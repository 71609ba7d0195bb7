/*
 * The navigation host: one composable(route) per screen of the app. A start route whose screen is
 * not in the graph falls back to the first of START_FALLBACKS that is, so the app always opens on
 * a screen it has.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.createGraph
import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.ConnectionKind
import com.obtelin.ticket.ui.screens.AnalyticsScreen
import com.obtelin.ticket.ui.screens.BridgeScreen
import com.obtelin.ticket.ui.screens.BrowserScreen
import com.obtelin.ticket.ui.screens.ClientsScreen
import com.obtelin.ticket.ui.screens.GlobalSearchClientScreen
import com.obtelin.ticket.ui.screens.IpBindingsScreen
import com.obtelin.ticket.ui.screens.LogsScreen
import com.obtelin.ticket.ui.screens.MonitorScreen
import com.obtelin.ticket.ui.screens.PortalScreen
import com.obtelin.ticket.ui.screens.PortalStudioScreen
import com.obtelin.ticket.ui.screens.PppoeSubscribersScreen
import com.obtelin.ticket.ui.screens.RouterFilesScreen
import com.obtelin.ticket.ui.screens.ProfilesScreen
import com.obtelin.ticket.ui.screens.RoamingScreen
import com.obtelin.ticket.ui.screens.RemoteAccessScreen
import com.obtelin.ticket.ui.screens.RemoteAssistScreen
import com.obtelin.ticket.ui.screens.RouterConfigScreen
import com.obtelin.ticket.ui.screens.RouterDetailScreen
import com.obtelin.ticket.ui.screens.RouterLauncherScreen
import com.obtelin.ticket.ui.screens.RouterSharingScreen
import com.obtelin.ticket.ui.screens.RoutersScreen
import com.obtelin.ticket.ui.screens.SalesReportScreen
import com.obtelin.ticket.ui.screens.SshTerminalScreen
import com.obtelin.ticket.ui.screens.TicketCreateScreen
import com.obtelin.ticket.ui.screens.TicketsScreen
import com.obtelin.ticket.ui.screens.VouchersScreen
import com.obtelin.ticket.ui.screens.UserManagerScreen
import com.obtelin.ticket.ui.screens.UsageControlScreen
import com.obtelin.ticket.ui.screens.SiteSpeedScreen
import com.obtelin.ticket.ui.screens.WifiConfigScreen
import com.obtelin.ticket.ui.screens.WirelessScreen
import kotlinx.coroutines.CoroutineScope

/** Where the app opens when the start flow's route is not in the graph: the launcher, the dashboard, else the hotspot. */
internal val START_FALLBACKS = listOf(Routes.LAUNCHER, Routes.DASHBOARD, Routes.HOTSPOT)

@Composable
internal fun AppNavHostRoutesContent(
    navController: NavHostController,
    start: String?,
    cloudSession: CloudSession,
    repo: RouterRepository,
    scope: CoroutineScope,
    prefs: AppPreferences,
    hasRouter: Boolean,
    networkSwitching: MutableState<Boolean>,
    reachRequest: MutableState<Int>,
    reachable: MutableState<Boolean>,
    pathKind: MutableState<ConnectionKind>,
) {
    // Router setup leaves "auto_activate" in its own entry's saved state, then leaves for remote
    // access popping that entry: remote access reads (and clears) it there.
    val setupState = remember { arrayOfNulls<SavedStateHandle>(1) }
    val graph = remember(navController, start, hasRouter) {
        navController.createGraph(startDestination = start ?: Routes.SETUP) {
            // One line a route, by the shape of its piece: composable(r, content = XEntry(navController))
            // for an entry class, composable(r) { XRoute(navController)(this, it) } for a route class,
            // composable(r, content = XLambda) for a lambda value, composable(r) { with(XLambda) { invoke(it) } }
            // for a lambda object, composable(r) { XRoute(navController) } for a route function.
            composable(Routes.HOTSPOT) { with(HotspotScreenLambda) { invoke(it) } }
            composable(Routes.FIREWALL) { with(FirewallScreenLambda) { invoke(it) } }
            composable(Routes.WIRELESS) { WirelessScreen() }
            composable(Routes.WIFI_CONFIG) { WifiConfigScreen() }
            composable(Routes.BRIDGE) { BridgeScreen() }
            composable(Routes.SETUP) { setupState[0] = it.savedStateHandle; AppNavHostRouterSetup(navController)(this, it) }
            composable(Routes.DNS, content = DnsScreenLambda)
            composable(Routes.PORTS, content = PortsScreenLambda)
            composable(Routes.LAN_DEVICES) { LanDevicesRoute(navController) }
            composable(Routes.NETWORK_MAP) { AppNavHostNetworkMapEntry(navController)(this, it) }
            composable(Routes.ROUTERS) {
                RoutersScreen(
                    onAddRouter = { goSetupOrUpgrade(cloudSession, repo, navController) },
                    onOpenRouter = { navController.goTo(Routes.ROUTER_DETAIL) },
                    onUpgrade = { navController.goTo(Routes.SUBSCRIPTION) },
                )
            }
            composable(Routes.LAUNCHER) {
                RouterLauncherScreen(
                    onOpen = { navController.go(Routes.DASHBOARD) },
                    onAddRouter = { goSetupOrUpgrade(cloudSession, repo, navController) },
                    onUpgrade = { navController.goTo(Routes.SUBSCRIPTION) },
                    onRepair = { navController.goTo(Routes.DOCTOR) },
                    onDetails = { navController.goTo(Routes.ROUTER_DETAIL) },
                    onUnlock = { navController.goTo(Routes.SUBSCRIPTION) },
                    onSettings = { navController.goTo(Routes.SETTINGS) },
                )
            }
            composable(Routes.ROUTER_DETAIL) {
                RouterDetailScreen(
                    onOpen = { navController.go(Routes.DASHBOARD) },
                    onRepair = { navController.goTo(Routes.DOCTOR) },
                    onDeleted = { navController.popBackStack() },
                )
            }
            composable(Routes.CONFIG) { RouterConfigScreen() }
            composable(Routes.SHARING) { RouterSharingScreen() }
            composable(Routes.BROWSER) {
                BrowserScreen(navController.previousBackStackEntry?.savedStateHandle?.get<String>("webfig_url"))
            }
            composable(Routes.CLIENTS) { ClientsScreen() }
            composable(Routes.MONITOR) { MonitorScreen(onBack = { navController.popBackStack() }) }
            composable(Routes.LOGS) { LogsScreen() }
            composable(Routes.TOOLS, content = ToolsScreenLambda)
            composable(Routes.ALERTS) { with(AlertsScreenLambda) { invoke(it) } }
            composable(Routes.ADD_USER, content = AddUserScreenLambda)
            composable(Routes.COOKIES) { with(CookiesScreenLambda) { invoke(it) } }
            composable(Routes.DHCP_LEASES) { with(DhcpLeasesScreenLambda) { invoke(it) } }
            composable(Routes.SCHEDULER) { with(SchedulerScreenLambda) { invoke(it) } }
            composable(Routes.PLANS) { AppNavHostPlansRoute(navController)(this, it) }
            composable(Routes.PLAN_CREATE) { AppNavHostPlanCreateRoute(navController)(this, it) }
            composable("${Routes.PLAN_EDIT}/{id}") { AppNavHostPlanCreateRoute(navController)(this, it) }
            composable(Routes.PROFILES) { ProfilesScreen() }
            composable(Routes.TICKETS) {
                TicketsScreen(
                    onBack = { navController.popBackStack() },
                    onNewTicket = { navController.goTo(Routes.TICKET_CREATE) },
                    onSettings = { navController.goTo(Routes.SETTINGS) },
                    onOpenPrint = { navController.goTo(Routes.VOUCHER_PRINT) },
                    onOpenBulk = { navController.goTo(Routes.VOUCHER_CENTER) },
                )
            }
            composable(Routes.TICKET_CREATE) {
                TicketCreateScreen(
                    onBack = { navController.popBackStack() },
                    onDone = { navController.popBackStack() },
                    onOpenRouter = { navController.goTo(Routes.ROUTERS) },
                )
            }
            composable(Routes.VOUCHER_PRINT, content = VoucherPrintScreenLambda)
            composable(Routes.REPORTS) { SalesReportScreen() }
            composable(Routes.ACTIVATE) { SubscriptionRoute(navController, prefs, hasRouter) }
            composable(Routes.ACCOUNT) { AppNavHostAccount(navController)(this, it) }
            composable(Routes.SETTINGS) { AppNavHostSettingsEntry(navController)(this, it) }
            composable(Routes.SUBSCRIPTION) { AppNavHostSubscription(navController)(this, it) }
            composable(CHECKOUT_ROUTE) { AppNavHostCheckout(prefs, hasRouter, navController)(this, it) }
            composable(Routes.ROAMING) { RoamingScreen() }
            composable(Routes.AUTO_SETUP) { AppNavHostAutoSetupEntry(navController)(this, it) }
            composable(Routes.WIZARD) { AutoSetupRoute(navController) }
            composable(Routes.NET_BOOST, content = NetBoostScreenLambda)
            composable(Routes.SPEED) { with(SpeedDoctorScreenLambda) { invoke(it) } }
            composable(Routes.DOCTOR) { AppNavHostRouterEntry(navController)(this, it) }
            composable(Routes.DASHBOARD) { AppNavHostDashboardRoute(navController)(this, it) }
            composable(Routes.FLEET) { AppNavHostFleetEntry(navController, cloudSession, repo)(this, it) }
            composable(Routes.HEALTH) { AppNavHostFleetHealth(navController)(this, it) }
            composable(Routes.TRAFFIC) { with(TrafficMonitorScreenLambda) { invoke(it) } }
            composable(Routes.VOUCHERS) { VouchersScreen() }
            composable(Routes.NOTIFICATIONS) { NotificationCenterRoute(navController) }
            composable(Routes.ROUTER_UPDATE) { AppNavHostRouterUpdate(navController)(this, it) }
            composable(Routes.GLOBAL_SEARCH) { AppNavHostGlobalSearchRoute(navController)(this, it) }
            composable("client/{clientId}") { GlobalSearchClientScreen(it.arguments?.getString("clientId").orEmpty()) }
            composable(Routes.EXPIRY) { AppNavHostExpiryEntry(navController)(this, it) }
            composable(Routes.EXPIRED_LOG) { ExpiredVouchersRoute(navController) }
            composable(Routes.VOUCHER_CENTER) { VoucherCenterRoute(navController) }
            composable(Routes.ANALYTICS) { AnalyticsScreen() }
            composable(Routes.CONSUMPTION) { with(ConsumptionScreenLambda) { invoke(it) } }
            composable(Routes.REMOTE_DIAGNOSTIC) { AppNavHostRemoteDiagnosticEntry(navController)(this, it) }
            composable(Routes.REMOTE) {
                RemoteAccessScreen(
                    onSelectTarget = { url ->
                        navController.currentBackStackEntry?.savedStateHandle?.set("webfig_url", url)
                        navController.goTo(Routes.BROWSER)
                    },
                    onClose = { navController.goTo(Routes.SSH) },
                    initialFlag = remember { setupState[0]?.remove<Boolean>("auto_activate") == true },
                )
            }
            composable(Routes.SSH) { SshTerminalScreen() }
            composable(Routes.ROUTER_FILES) { RouterFilesScreen() }
            composable(Routes.ASSIST) { RemoteAssistScreen() }
            composable(Routes.SECURITY, content = SecurityVpnScreenLambda)
            composable(Routes.BYPASS, content = BypassScreenLambda)
            composable(Routes.IP_BINDINGS) { IpBindingsScreen() }
            composable(Routes.NAMED_ACCOUNTS, content = NamedAccountsScreenLambda)
            composable(Routes.PPPOE) { PppoeSubscribersScreen() }
            composable(Routes.PORTAL) { PortalScreen() }
            composable(Routes.PORTAL_STUDIO) { PortalStudioScreen() }
            composable(Routes.USER_MANAGER) { UserManagerScreen() }
            composable(Routes.CAPSMAN) { with(CapsmanHubScreenLambda) { invoke(it) } }
            composable(Routes.ZONE) { with(WifiZoneScreenLambda) { invoke(it) } }
            composable(Routes.WIFI_HUB) { with(WifiHubScreenLambda) { invoke(it) } }
            composable(Routes.USAGE) { UsageControlScreen() }
            composable(Routes.SITE_SPEED) { SiteSpeedScreen() }
        }.apply {
            if (findNode(startDestinationRoute) == null) {
                setStartDestination(START_FALLBACKS.firstOrNull { findNode(it) != null } ?: Routes.HOTSPOT)
            }
        }
    }
    NavHost(navController, graph)
}
