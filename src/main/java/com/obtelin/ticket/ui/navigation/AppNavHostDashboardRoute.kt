/*
 * Renders the dashboard destination and wires each of its actions to a navigation call on the
 * shared controller. Every callback is built once per controller instance with remember, then
 * passed by name into DashboardScreen. The screen only receives handlers and never touches the
 * controller itself. Adding a destination means adding both a remembered lambda and its matching
 * DashboardScreen parameter.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.obtelin.ticket.ui.screens.DashboardScreen

/** Extrai um [composable] do [AppNavHost] para um mini-composable. */
internal class AppNavHostDashboardRoute(
    private val navController: NavHostController,
) {
    /**
     * The scope and back-stack entry are accepted only to match the shape the nav host calls with.
     * Neither is read, hence the suppressions.
     */
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") animatedContentScope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry,
    ) {
        // Each handler is remembered with navController as its key, so recomposition hands
        // DashboardScreen the same lambda instances. A new lambda is made only if a different
        // controller arrives. Each one navigates to a fixed route string with no arguments.
        val onRouters = remember(navController) { { navController.navigate("routers") } }
        val onReports = remember(navController) { { navController.navigate("reports") } }
        val onRemote = remember(navController) { { navController.navigate("remote") } }
        val onMonitor = remember(navController) { { navController.navigate("monitor") } }
        val onPortal = remember(navController) { { navController.navigate("portal") } }
        val onAnalytics = remember(navController) { { navController.navigate("analytics") } }
        val onZone = remember(navController) { { navController.navigate("zone") } }
        val onTicketCreate = remember(navController) { { navController.navigate("ticket_create") } }
        val onSettings = remember(navController) { { navController.navigate("settings") } }
        val onConfig = remember(navController) { { navController.navigate("config") } }
        val onProfiles = remember(navController) { { navController.navigate("profiles") } }
        val onTools = remember(navController) { { navController.navigate("tools") } }
        val onWifiConfig = remember(navController) { { navController.navigate("wifi_config") } }
        val onSecurityVpn = remember(navController) { { navController.navigate("security_vpn") } }
        val onHotspot = remember(navController) { { navController.navigate("hotspot") } }
        val onAutoSetup = remember(navController) { { navController.navigate("auto_setup") } }
        val onSubscription = remember(navController) { { navController.navigate("subscription") } }
        // Plans and Clients are reached through go rather than navigate, unlike every other
        // dashboard destination, so whatever that extension adds applies to these two only.
        val onPlans = remember(navController) { { navController.go("plans") } }
        val onClients = remember(navController) { { navController.go("clients") } }
        val onVoucherCenter = remember(navController) { { navController.navigate("voucher_center") } }
        val onExpiry = remember(navController) { { navController.navigate("expiry") } }
        val onRouterUpdate = remember(navController) { { navController.navigate("router_update") } }
        // The arguments are named, so their order here need not match the order in which the
        // lambdas were declared; Zone and Portal, for instance, are swapped.
        DashboardScreen(
            onRoutersClick = onRouters,
            onReportsClick = onReports,
            onRemoteClick = onRemote,
            onMonitorClick = onMonitor,
            onZoneClick = onZone,
            onPortalClick = onPortal,
            onAnalyticsClick = onAnalytics,
            onTicketCreateClick = onTicketCreate,
            onSettingsClick = onSettings,
            onConfigClick = onConfig,
            onProfilesClick = onProfiles,
            onToolsClick = onTools,
            onWifiConfigClick = onWifiConfig,
            onSecurityVpnClick = onSecurityVpn,
            onHotspotClick = onHotspot,
            onAutoSetupClick = onAutoSetup,
            onSubscriptionClick = onSubscription,
            onPlansClick = onPlans,
            onClientsClick = onClients,
            onVoucherCenterClick = onVoucherCenter,
            onExpiryClick = onExpiry,
            onRouterUpdateClick = onRouterUpdate,
            onFirewallClick = { navController.navigate("firewall") },
        )
    }
}
