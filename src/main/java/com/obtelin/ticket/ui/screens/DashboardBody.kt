/*
 * Renders the dashboard as one scrolling column whose content is read entirely from State holders
 * passed to the constructor, and sends user actions out only through the onOpen callbacks. Reading
 * a delegate's value inside invoke makes Compose recompose when that holder changes, so the screen
 * follows whatever code owns the holders. Only three places write back: the refresh button bumps
 * refreshTickDelegate, and the currency selector sets currencyDelegate, saves prefs.currency, and
 * copies statsDelegate with the new code so the stats show the chosen currency at once. Sections
 * follow a fixed order, with health alerts placed above any figures.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.data.expiry.ExpiryGuardService
import com.obtelin.ticket.data.expiry.VoucherHealthReport
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.RecentSale
import com.obtelin.ticket.domain.model.ConnectionKind
import com.obtelin.ticket.domain.model.DashboardStats
import com.obtelin.ticket.domain.model.HotspotActiveUser
import com.obtelin.ticket.domain.model.HotspotServer
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.SystemResource
import com.obtelin.ticket.domain.model.TrendPoint
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.components.JpStatTile
import com.obtelin.ticket.ui.components.JpStatusChip
import com.obtelin.ticket.ui.components.JpStatusKind
import com.obtelin.ticket.ui.components.LiveDashboardHero
import com.obtelin.ticket.ui.components.LiveUser
import com.obtelin.ticket.ui.components.SalesPulseCard
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.navigation.LocalRouterOnline
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing

// Contenido del DashboardScreen dibujado sobre el fondo Aurora.
internal class DashboardBody(private val routerTitle: String, private val routerSubtitle: String, private val guard: ExpiryGuardService, private val activeRouterId: String, private val onOpenVoucherCenter: () -> Unit, private val onOpenExpiry: () -> Unit, private val onOpenUpdates: () -> Unit, private val connectionPath: ConnectionKind, private val onOpenPlans: () -> Unit, private val onOpenReports: () -> Unit, private val currencyDelegate: MutableState<String>, private val prefs: AppPreferences, private val onOpenWizard: () -> Unit, private val onOpenSubscription: () -> Unit, private val onOpenZone: () -> Unit, private val onOpenTickets: () -> Unit, private val resourceDelegate: MutableState<SystemResource?>, private val onOpenSettings: () -> Unit, private val refreshTickDelegate: MutableState<Int>, private val refreshingDelegate: MutableState<Boolean>, private val pathDelegate: State<String>, private val guardReportDelegate: State<VoucherHealthReport?>, private val onlineNowDelegate: MutableState<Int?>, private val downHistDelegate: MutableState<List<Long>>, private val upHistDelegate: MutableState<List<Long>>, private val statsDelegate: MutableState<DashboardStats>, private val topUsersDelegate: MutableState<List<HotspotActiveUser>>, private val recentSalesDelegate: MutableState<List<RecentSale>>, private val plansWithoutPriceDelegate: MutableState<List<String>>, private val onOpenClients: () -> Unit, private val hotspotServersDelegate: MutableState<List<HotspotServer>>, private val onOpenRemote: () -> Unit, private val onOpenMonitor: () -> Unit, private val onOpenSecurity: () -> Unit, private val onOpenTools: () -> Unit, private val onOpenFirewall: () -> Unit, private val onOpenHotspot: () -> Unit, private val onOpenRouters: () -> Unit, private val activeRouterDelegate: MutableState<RouterConfig?>, private val planCountDelegate: MutableState<Int>, private val revenueTrendDelegate: MutableState<List<TrendPoint>>, private val onOpenAnalytics: () -> Unit, private val onOpenPortal: () -> Unit, private val onOpenConfig: () -> Unit, private val onOpenProfiles: () -> Unit) {
    // Because invoke is an operator extension on BoxScope declared as a member, a caller needs
    // both this instance and a BoxScope receiver in scope, so it is called from inside a Box
    // content lambda.
    @Composable
	operator fun BoxScope.invoke() {
        // fillMaxSize comes before verticalScroll so the scroll viewport fills the Box, and
        // padding comes after it so the screen padding scrolls along with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(ObteLinSpacing.screen),
            verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.md),
        ) {
            // ── Header
            JpScreenHeader(
                title = routerTitle,
                subtitle = routerSubtitle,

                actions = {
                    resourceDelegate.value?.let { r ->
                        Text(
                            text = r.version.orEmpty(),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                },

                // Ajustes + recarga manual; mientras recarga se muestra el spinner.
                content = {
                    IconButton(onClick = onOpenSettings) {
                        Icon(imageVector = Icons.Default.Settings, contentDescription = null)
                    }
                    if (refreshingDelegate.value) {
                        // While refreshingDelegate is true, the spinner replaces the refresh
                        // button, so no further tick can be requested until the flag is cleared.
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = ObteLinColors.cyan,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        // The counter only signals a request. Each tap produces a value different
                        // from the last, and the number itself has no meaning on this screen.
                        IconButton(onClick = { refreshTickDelegate.value += 1 }) {
                            Icon(imageVector = Icons.Default.Refresh, contentDescription = null)
                        }
                    }
                },
            )

            // Read once and reused by the chip and by the online flag. The chip maps only "lan"
            // and "wan"; any other string shows the offline status.
            val path = pathDelegate.value
            // Indicador de enlace: LAN, remoto (WAN) u offline.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
                // Example: path "wan" gives the remoteMode label with the Completed kind, while ""
                // or "offline" both give offlineStatus with the Error kind.
                JpStatusChip(
                    label = when (path) {
                        "lan" -> Strings.localMode
                        "wan" -> Strings.remoteMode
                        else -> Strings.offlineStatus
                    },
                    kind = when (path) {
                        "lan" -> JpStatusKind.Active
                        "wan" -> JpStatusKind.Completed
                        else -> JpStatusKind.Error
                    },
                )
                // This text is shown for every path value, including offline.
                Text(
                    text = Strings.autoPathOn,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // Cualquier ruta salvo "offline" cuenta como conectada.
            val online = path != "offline"
            // ── Alertas de salud, arriba del todo, antes que cualquier stat.
            val report = guardReportDelegate.value
            // Called again on every recomposition of this column, with the current activeRouterId,
            // and the result goes straight to the health section.
            val lastGuard = guard.lastSummary(activeRouterId)
            // res is null until a resource reading exists. From it come the version shown in the
            // health section and the CPU and RAM figures in the hero. RAM percent is passed only
            // when totalMemory > 0, so a reading with zero total memory gives null rather than a
            // percent of nothing.
            val res = resourceDelegate.value
            // Receives both the derived online flag and the raw path string, together with the
            // guard report and summary, so it can choose its alerts from either.
            DashboardHealthSection(
                online = online,
                path = path,
                report = report,
                lastGuard = lastGuard,
                routerOsVersion = res?.version.orEmpty(),
                onOpenVoucherCenter = onOpenVoucherCenter,
                onOpenExpiry = onOpenExpiry,
                onOpenUpdates = onOpenUpdates,
            )

            // ── Resumen en vivo: usuarios online, histórico de bajada/subida
            // (sparkline), recursos del router y ventas de hoy.
            LiveDashboardHero(
                usersOnline = onlineNowDelegate.value,
                downHistory = downHistDelegate.value,
                upHistory = upHistDelegate.value,
                cpuPercent = res?.cpuLoadPercent,
                ramPercent = res?.takeIf { it.totalMemory > 0 }?.usedMemoryPercent,
                todayRevenue = statsDelegate.value.revenueToday,
                currency = currencyDelegate.value,
                topUsers = topUsersDelegate.value.map { LiveUser(it.user, it.bytesIn + it.bytesOut) },
                viaVpn = connectionPath == ConnectionKind.VPN,
            )

            // ── Pulso de ventas (hoy / semana / mes).
            SalesPulseCard(
                today = statsDelegate.value.revenueToday,
                week = statsDelegate.value.revenueWeek,
                month = statsDelegate.value.revenueMonth,
                currency = currencyDelegate.value,
                recentSales = recentSalesDelegate.value,
                plansWithoutPrice = plansWithoutPriceDelegate.value,
                onOpenPlans = onOpenPlans,
                onOpenReports = onOpenReports,
            )

            // Read from the composition local here and used twice below. Only the create-tickets
            // tile and the final create button depend on it; every other tile stays active when it
            // is false.
            val remoteAllowed = LocalRouterOnline.current
            // Selector de moneda: se aplica al instante a las stats y se persiste.
            DashboardCurrencySelector(
                current = currencyDelegate.value,
                onSelect = { code ->
                    currencyDelegate.value = code
                    prefs.currency = code
                    statsDelegate.value = statsDelegate.value.copy(currency = code)
                },
            )
            // ── Acciones principales: crear tickets y reportes.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm), verticalAlignment = Alignment.Top) {
                // remoteAllowed is passed by position to this tile only. The reports tile beside
                // it omits that argument, so it keeps the tile's default and must name onClick.
                PrimaryActionTile(Strings.createTickets, Icons.Default.Star, ObteLinColors.magentaBright, Modifier.weight(1f), remoteAllowed, onOpenTickets)
                // Reports stays reachable whatever remoteAllowed is, because this call never
                // passes it.
                PrimaryActionTile(Strings.reports, Icons.Default.Info, ObteLinColors.cyan, Modifier.weight(1f), onClick = onOpenReports)
            }

            // ── Gestión de planes y clientes.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm), verticalAlignment = Alignment.Top) {
                // weight(1f) on both tiles splits the row width evenly, so each tile takes half.
                PrimaryActionTile(Strings.plans, Icons.AutoMirrored.Filled.List, ObteLinColors.success, Modifier.weight(1f), onClick = onOpenPlans)
                PrimaryActionTile(Strings.clients, Icons.Default.Person, ObteLinColors.cyan, Modifier.weight(1f), onClick = onOpenClients)
            }

            // ── Wizard de hotspot mientras no haya servidores hotspot.
            WizardBanner(
                runCard = hotspotServersDelegate.value.isEmpty(),
                onOpen  = onOpenWizard,
            )
            // Aviso de cuota de routers; lleva a Suscripción.
            RouterQuotaBanner(onOpenSubscription = onOpenSubscription)

            // ── Accesos rápidos a otras secciones de gestión ────────
            Text(text = Strings.quickActions,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.titleSmall)
            // Three equal weights give each quick tile a third of the row, minus the sm spacing.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm), verticalAlignment = Alignment.Top) {
                // onOpenRemote is also wired into the more-actions card at the bottom, so both
                // entries lead to the same callback.
                QuickActionTile(Strings.remote, Icons.Default.Search, ObteLinColors.cyan, Modifier.weight(1f), onOpenRemote)
                // Shares onOpenMonitor with the resource monitor card further down.
                QuickActionTile(Strings.networkHub, Icons.Default.Build, ObteLinColors.magentaBright, Modifier.weight(1f), onOpenMonitor)
                QuickActionTile(Strings.security, Icons.Default.Lock, ObteLinColors.success, Modifier.weight(1f), onOpenSecurity)
            }

            // ── Resto de tiles rápidos (gestión) ──────────
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm), verticalAlignment = Alignment.Top) {
                QuickActionTile(Strings.tools, Icons.Default.Settings, ObteLinColors.cyan, Modifier.weight(1f), onOpenTools)
                QuickActionTile(Strings.firewall, Icons.Default.Lock, ObteLinColors.magentaBright, Modifier.weight(1f), onOpenFirewall)
                QuickActionTile(Strings.hotspotMgmt, Icons.Default.Home, ObteLinColors.success, Modifier.weight(1f), onOpenHotspot)
            }

            // ── Estado del router ──────
            JpCard {
                // Passes the State holders themselves rather than their values, so the reads
                // happen inside RouterCardContent and that card recomposes on its own changes.
                RouterCardContent(resourceDelegate, activeRouterDelegate, onOpenRouters)
            }

            // ── Monitor de recursos; solo cuando ya llegó una lectura del router.
            resourceDelegate.value?.let { r ->
                JpCard { SystemCardContent(r, onOpenMonitor) }
            }

            // ── KPIs (animados con tween) ───────────────────
            val activeAnim = animateIntAsState(
                targetValue = statsDelegate.value.activeTickets,
                animationSpec = tween(700, easing = FastOutSlowInEasing), label = "kpiActive")
            // As with activeAnim, the first composition starts at the target value with no
            // animation. Later changes count from the value currently shown over 700 ms. Example:
            // totalTickets going from 40 to 100 shows rising intermediate numbers until it settles
            // on 100.
            val totalAnim  = animateIntAsState(
                targetValue = statsDelegate.value.totalTickets,
                animationSpec = tween(700, easing = FastOutSlowInEasing), label = "kpiTotal")
            // The label strings only name each animation for tooling and do not affect behaviour.
            val planAnim   = animateIntAsState(
                targetValue = planCountDelegate.value,
                animationSpec = tween(700, easing = FastOutSlowInEasing), label = "kpiPlan")
            // Tiles show the animated values, not the raw stats, so a fresh load briefly shows
            // numbers between the old and new counts.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm), verticalAlignment = Alignment.Top) {
                JpStatTile(label = Strings.activeTickets,
                    value = "${activeAnim.value}", modifier = Modifier.weight(1f), tint = ObteLinColors.success)
                JpStatTile(label = Strings.tickets,
                    value = "${totalAnim.value}", modifier = Modifier.weight(1f), tint = ObteLinColors.magentaBright)
                JpStatTile(label = Strings.plans,
                    value = "${planAnim.value}", modifier = Modifier.weight(1f), tint = ObteLinColors.cyan)
            }

            // ── Mini tendencia de ingresos (solo si algún punto es > 0) ──
            if (revenueTrendDelegate.value.any { it.value > 0 }) {
                // Shown only when at least one point is above zero. An empty list or a list of all
                // zeros makes any() false and hides the card.
                JpCard { trendCard(onOpenAnalytics, statsDelegate, revenueTrendDelegate) }
            }

            // ── Uptime ───────────────────────────────────────────────
            resourceDelegate.value?.uptime?.takeIf { it.isNotBlank() }?.let { uptime ->
                JpCard { uptimeCard(uptime) }
            }

            // ── Zona → Hotspots → Usuarios (jerarquía) ───────────────
            JpCard(modifier = Modifier.clickable(onClick = onOpenZone)) {
                // The whole card is clickable and opens the zone screen. hotspotServersDelegate
                // also drives the wizard banner above, where an empty list shows the wizard.
                hotspotSummaryCard(hotspotServersDelegate)
            }

            // ── CTA final ───────────────────────────────────────────
            JpPrimaryButton(
                text = Strings.createTickets,
                onClick = onOpenTickets,
                enabled = remoteAllowed,
            )
            // The hint appears exactly when the create button above is disabled, explaining why it
            // cannot be pressed.
            if (!remoteAllowed) {
                Text(text = Strings.readOnlyHint,
                    color = ObteLinColors.textMuted,
                    style = MaterialTheme.typography.bodySmall)
            }

            // ── Más acciones (secciones secundarias) ────────────
            Text(text = Strings.moreActions,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.padding(top = ObteLinSpacing.xs))
            // Smaller xs padding than the default card, for the list of secondary entries.
            JpCard(padding = ObteLinSpacing.xs) {
                // Several of these callbacks (analytics, remote, reports) are already wired to
                // tiles or cards above, so those sections can be reached from both places.
                moreActionsContent(onOpenPortal, onOpenAnalytics, onOpenRemote, onOpenReports, onOpenConfig, onOpenProfiles)
            }
        }
    }
}
