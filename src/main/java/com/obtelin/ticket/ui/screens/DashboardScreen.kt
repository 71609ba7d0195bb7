/*
 * The dashboard of the active router: holds the state that its body, DashboardBody, reads,
 * and loads it. The router's resources, live users and interface counters come from the router
 * every few seconds (and at once on the refresh button or a change of router); the sales figures,
 * recent sales, trend and plans come from the local database. The link chip follows a probe of
 * the router: "lan", "wan" or "offline".
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.obtelin.ticket.data.expiry.ExpiryGuardService
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.PlanRepository
import com.obtelin.ticket.data.repository.RecentSale
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.repository.TicketRepository
import com.obtelin.ticket.domain.model.DashboardStats
import com.obtelin.ticket.domain.model.HotspotActiveUser
import com.obtelin.ticket.domain.model.HotspotServer
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.SystemResource
import com.obtelin.ticket.domain.model.TrendPoint
import com.obtelin.ticket.ui.components.AuroraBackground
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.navigation.LocalConnectionKind
import kotlinx.coroutines.delay
import org.koin.compose.koinInject

/** How many samples the traffic sparkline keeps. */
private const val DASHBOARD_HISTORY = 30

/**
 * Every callback defaults to a no-op, so a caller wires only the destinations it supports. All
 * state lives in remembered holders here and is handed to DashboardBody, which draws it.
 */
@Composable
fun DashboardScreen(
    onRoutersClick: () -> Unit = {},
    onReportsClick: () -> Unit = {},
    onRemoteClick: () -> Unit = {},
    onMonitorClick: () -> Unit = {},
    onZoneClick: () -> Unit = {},
    onPortalClick: () -> Unit = {},
    onAnalyticsClick: () -> Unit = {},
    onTicketCreateClick: () -> Unit = {},
    onSettingsClick: () -> Unit = {},
    onConfigClick: () -> Unit = {},
    onProfilesClick: () -> Unit = {},
    onToolsClick: () -> Unit = {},
    onWifiConfigClick: () -> Unit = {},
    onSecurityVpnClick: () -> Unit = {},
    onHotspotClick: () -> Unit = {},
    onAutoSetupClick: () -> Unit = {},
    onSubscriptionClick: () -> Unit = {},
    onPlansClick: () -> Unit = {},
    onClientsClick: () -> Unit = {},
    onVoucherCenterClick: () -> Unit = {},
    onExpiryClick: () -> Unit = {},
    onRouterUpdateClick: () -> Unit = {},
    // The body's firewall tile; the wifi-config callback has no tile in it.
    onFirewallClick: () -> Unit = {},
) {
    // Repositories, the expiry guard and preferences come from Koin on each composition of the
    // screen.
    val repo: RouterRepository = koinInject()
    val tickets: TicketRepository = koinInject()
    val plans: PlanRepository = koinInject()
    val guard: ExpiryGuardService = koinInject()
    val prefs: AppPreferences = koinInject()
    // A change of active router restarts both the link probe and the load effect below, since both
    // are keyed on this id.
    val activeRouterId by repo.activeRouterId.collectAsState()

    val activeRouter = remember { mutableStateOf<RouterConfig?>(null) }
    val resource = remember { mutableStateOf<SystemResource?>(null) }
    // currency starts from the preferences; each load copies currency.value into the stats, so a
    // new choice reaches the figures on the next load.
    val currency = remember { mutableStateOf(prefs.currency) }
    // Bumping refreshTick restarts the probe and the load effect, which also cancels the running
    // five-second loop.
    val refreshTick = remember { mutableStateOf(0) }
    val refreshing = remember { mutableStateOf(false) }
    val onlineNow = remember { mutableStateOf<Int?>(null) }
    val downHist = remember { mutableStateOf<List<Long>>(emptyList()) }
    val upHist = remember { mutableStateOf<List<Long>>(emptyList()) }
    val stats = remember { mutableStateOf(DashboardStats(currency = prefs.currency)) }
    val topUsers = remember { mutableStateOf<List<HotspotActiveUser>>(emptyList()) }
    val recentSales = remember { mutableStateOf<List<RecentSale>>(emptyList()) }
    val plansWithoutPrice = remember { mutableStateOf<List<String>>(emptyList()) }
    val hotspotServers = remember { mutableStateOf<List<HotspotServer>>(emptyList()) }
    val planCount = remember { mutableStateOf(0) }
    val revenueTrend = remember { mutableStateOf<List<TrendPoint>>(emptyList()) }
    // loadedRouterId starts at the current id, so the first load clears nothing; only a later
    // router change wipes the router-specific holders.
    val loadedRouterId = remember { mutableStateOf(activeRouterId) }
    val guardReport = guard.lastReport.collectAsState()

    // Link of the active router, probed again on each refresh: a local answer wins over a remote one.
    val path = produceState("offline", activeRouterId, refreshTick.value) {
        // With no active router, the probe returns early and the link stays "offline".
        val router = repo.activeRouter ?: return@produceState
        // A probe that throws counts as no answer at all, giving "offline".
        val reach = runCatching { repo.probeRouterDetailed(router) }.getOrNull()
        // A local answer wins: local and remote both true give "lan"; local false and remote true
        // give "wan".
        value = when {
            reach?.local == true -> "lan"
            reach?.remote == true -> "wan"
            else -> "offline"
        }
    }

    // A new key value cancels this coroutine, including its endless loop, and starts a fresh one
    // from the top.
    LaunchedEffect(refreshTick.value, activeRouterId) {
        refreshing.value = true
        activeRouter.value = repo.activeRouter
        // On a router change, the previous router's resources, users, servers and traffic samples
        // are dropped. Otherwise the sparkline would mix the two routers' samples.
        if (loadedRouterId.value != activeRouterId) {
            loadedRouterId.value = activeRouterId
            resource.value = null
            onlineNow.value = null
            topUsers.value = emptyList()
            hotspotServers.value = emptyList()
            downHist.value = emptyList()
            upHist.value = emptyList()
        }
        // Local figures: sales of the active site, plans.
        stats.value = tickets.stats().copy(currency = currency.value)
        recentSales.value = tickets.recentSales()
        revenueTrend.value = tickets.dailyRevenueTrend(7)
        val allPlans = plans.listPlans()
        planCount.value = allPlans.size
        // Plans priced at zero or less are listed by name.
        plansWithoutPrice.value = allPlans.filter { it.price <= 0.0 }.map { it.name }
        // Router figures, then every few seconds the live part (resources, users, traffic).
        repo.listHotspotServers().onSuccess { hotspotServers.value = it }
        // last holds the time and the rx and tx totals of the previous sample. It is null on the
        // first pass, so that pass only seeds it, and rates appear from the second pass on.
        var last: Triple<Long, Long, Long>? = null
        while (true) {
            // Each read updates its holder only on success, so a failed call leaves the last
            // values on screen.
            repo.systemResource().onSuccess { resource.value = it }
            repo.activeUsers().onSuccess { users ->
                onlineNow.value = users.size
                // The top five users are ranked by total bytes in and out.
                topUsers.value = users.sortedByDescending { it.bytesIn + it.bytesOut }.take(5)
            }
            repo.listTableFields("/interface", fields = listOf("rx-byte", "tx-byte")).onSuccess { rows ->
                val now = System.currentTimeMillis()
                // rx and tx are summed over every interface; a missing or non-numeric counter
                // counts as 0.
                val rx = rows.sumOf { it["rx-byte"]?.toLongOrNull() ?: 0L }
                val tx = rows.sumOf { it["tx-byte"]?.toLongOrNull() ?: 0L }
                // The rate is the counter delta over the elapsed seconds: rx going from 1 000 000
                // to 6 000 000 over 5 000 ms gives 1 000 000 B/s. A counter that drops gives 0
                // rather than a negative rate, and the 0.001 s floor keeps the division finite.
                last?.let { (t, r, s) ->
                    val seconds = ((now - t) / 1000.0).coerceAtLeast(0.001)
                    // takeLast keeps the 30 newest samples, about two and a half minutes at the
                    // five-second pace.
                    downHist.value = (downHist.value + ((rx - r).coerceAtLeast(0) / seconds).toLong()).takeLast(DASHBOARD_HISTORY)
                    upHist.value = (upHist.value + ((tx - s).coerceAtLeast(0) / seconds).toLong()).takeLast(DASHBOARD_HISTORY)
                }
                last = Triple(now, rx, tx)
            }
            // The spinner stops after the first pass; later passes set false again with no effect.
            refreshing.value = false
            // The loop never ends on its own; only cancellation of the effect stops it.
            delay(5_000)
        }
    }

    val router = activeRouter.value
    val res = resource.value
    AuroraBackground(Modifier.fillMaxSize()) {
        // The subtitle joins a non-blank board name and the API endpoint with " · ", leaving out
        // whichever is missing.
        with(
            DashboardBody(
                routerTitle = router?.displayLabel() ?: Strings.tr("Tableau de bord", "Dashboard"),
                routerSubtitle = listOfNotNull(res?.boardName?.takeIf { it.isNotBlank() }, router?.displayApiEndpoint()).joinToString(" · "),
                guard = guard,
                activeRouterId = activeRouterId.orEmpty(),
                onOpenVoucherCenter = onVoucherCenterClick,
                onOpenExpiry = onExpiryClick,
                onOpenUpdates = onRouterUpdateClick,
                connectionPath = LocalConnectionKind.current,
                onOpenPlans = onPlansClick,
                onOpenReports = onReportsClick,
                currencyDelegate = currency,
                prefs = prefs,
                onOpenWizard = onAutoSetupClick,
                onOpenSubscription = onSubscriptionClick,
                onOpenZone = onZoneClick,
                onOpenTickets = onTicketCreateClick,
                resourceDelegate = resource,
                onOpenSettings = onSettingsClick,
                refreshTickDelegate = refreshTick,
                refreshingDelegate = refreshing,
                pathDelegate = path,
                guardReportDelegate = guardReport,
                onlineNowDelegate = onlineNow,
                downHistDelegate = downHist,
                upHistDelegate = upHist,
                statsDelegate = stats,
                topUsersDelegate = topUsers,
                recentSalesDelegate = recentSales,
                plansWithoutPriceDelegate = plansWithoutPrice,
                onOpenClients = onClientsClick,
                hotspotServersDelegate = hotspotServers,
                onOpenRemote = onRemoteClick,
                onOpenMonitor = onMonitorClick,
                onOpenSecurity = onSecurityVpnClick,
                onOpenTools = onToolsClick,
                onOpenFirewall = onFirewallClick,
                onOpenHotspot = onHotspotClick,
                onOpenRouters = onRoutersClick,
                activeRouterDelegate = activeRouter,
                planCountDelegate = planCount,
                revenueTrendDelegate = revenueTrend,
                onOpenAnalytics = onAnalyticsClick,
                onOpenPortal = onPortalClick,
                onOpenConfig = onConfigClick,
                onOpenProfiles = onProfilesClick,
            ),
        ) { invoke() }
    }
}
