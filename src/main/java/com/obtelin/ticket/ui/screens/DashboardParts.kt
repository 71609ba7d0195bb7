/*
 * The pieces the dashboard body (DashboardBody) and its router and resource cards draw: the
 * health alerts, the currency choice, the action tiles, the hotspot wizard banner, the revenue
 * trend, uptime and hotspot cards, the more-actions list, the label/value rows and button labels.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.data.expiry.VoucherHealthReport
import com.obtelin.ticket.domain.model.DashboardStats
import com.obtelin.ticket.domain.model.HotspotServer
import com.obtelin.ticket.domain.model.TrendPoint
import com.obtelin.ticket.ui.components.BarChart
import com.obtelin.ticket.ui.components.JpActionCard
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpTone
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing

/** Currencies offered on the dashboard. */
private val DASHBOARD_CURRENCIES = listOf("CDF", "USD", "EUR", "XAF", "XOF")

/**
 * Health alerts above the figures: the router out of reach, the expiry engine or vouchers that
 * need care (from the last scan, else the last guard summary), and a RouterOS older than 7.
 */
@Composable
internal fun DashboardHealthSection(
    online: Boolean,
    path: String,
    report: VoucherHealthReport?,
    lastGuard: String?,
    routerOsVersion: String,
    onOpenVoucherCenter: () -> Unit,
    onOpenExpiry: () -> Unit,
    onOpenUpdates: () -> Unit,
) {
    // Up to three cards stack here, each decided on its own: the unreachable router, the voucher
    // health, and the old RouterOS warning. Nothing at all shows when the router is online, the
    // report is clean (or absent with no guard summary), and the major version is 7 or more or
    // cannot be read.
    Column(verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm)) {
        if (!online) {
            // The body embeds path exactly as the caller passes it, so whatever link label the
            // caller holds is what the user reads.
            JpActionCard(
                title = Strings.tr("Routeur injoignable", "Router unreachable"),
                tone = JpTone.Bad,
                body = Strings.tr("Ni le réseau local ni l'accès distant ne répondent ($path).", "Neither the local network nor remote access answers ($path)."),
            )
        }
        // The report card shows when the engine is unhealthy or any problem is counted. The tone
        // and target follow the engine: engineHealthy true with problems 3 gives Warn and opens
        // the voucher center; engineHealthy false gives Bad and opens the expiry screen, whatever
        // the problem count.
        if (report != null && (!report.engineHealthy || report.problems > 0)) {
            JpActionCard(
                title = report.summary(),
                tone = if (report.engineHealthy) JpTone.Warn else JpTone.Bad,
                actionLabel = Strings.tr("Réparer", "Repair"),
                onAction = if (report.engineHealthy) onOpenVoucherCenter else onOpenExpiry,
            )
        } else if (report == null && !lastGuard.isNullOrBlank()) {
            // The guard summary is only a fallback for a missing report; a report that exists but
            // is clean suppresses it, so an older summary never shows beside a clean scan.
            JpActionCard(title = lastGuard, tone = JpTone.Info, actionLabel = Strings.expiry, onAction = onOpenExpiry)
        }
        // The major version is the text before the first dot: "6.49.10" gives 6 and a card, "7.14"
        // gives 7 and none. A version without a dot is read whole, and a non-numeric prefix gives
        // null, which shows no card.
        val major = routerOsVersion.substringBefore('.').toIntOrNull()
        if (major != null && major < 7) {
            JpActionCard(
                title = Strings.tr("RouterOS $routerOsVersion est ancien", "RouterOS $routerOsVersion is old"),
                tone = JpTone.Warn,
                actionLabel = Strings.tr("Mettre à jour", "Update"),
                onAction = onOpenUpdates,
            )
        }
    }
}

/** One chip per currency; the chosen one is selected. */
@Composable
internal fun DashboardCurrencySelector(current: String, onSelect: (String) -> Unit) {
    // current is appended and then deduplicated, so a code outside the list still appears as the
    // selected chip at the end. For example, current "GBP" adds a sixth chip, while "USD" keeps
    // five chips in their order.
    Row(horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs), verticalAlignment = Alignment.CenterVertically) {
        (DASHBOARD_CURRENCIES + current).distinct().forEach { code ->
            FilterChip(selected = code == current, onClick = { onSelect(code) }, label = { Text(code) })
        }
    }
}

/** A large tile of a main action; disabled it is greyed and ignores taps. */
@Composable
internal fun PrimaryActionTile(
    label: String,
    icon: ImageVector,
    color: Color,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // When disabled, the muted colour replaces the given one for the icon, the label and the 14 %
    // background, and clickable(enabled = false) drops taps.
    val tint = if (enabled) color else ObteLinColors.textMuted
    JpCard(modifier = modifier.clickable(enabled = enabled, onClick = onClick), color = tint.copy(alpha = 0.14f)) {
        Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(28.dp))
        Text(label, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold, color = tint)
    }
}

/** A small tile of a secondary section. */
@Composable
internal fun QuickActionTile(label: String, icon: ImageVector, color: Color, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Unlike the primary tile, this one has no disabled state; every tap reaches onClick.
    JpCard(modifier = modifier.clickable(onClick = onClick), padding = ObteLinSpacing.sm) {
        Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(22.dp).align(Alignment.CenterHorizontally))
        Text(label, style = MaterialTheme.typography.labelMedium, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth(), maxLines = 2)
    }
}

/** Invites to the hotspot wizard while the router has no hotspot server ([runCard]). */
@Composable
internal fun WizardBanner(runCard: Boolean, onOpen: () -> Unit) {
    // When false, the early return leaves nothing in the layout, not even spacing.
    if (!runCard) return
    JpActionCard(
        title = Strings.tr("Aucun hotspot sur ce routeur", "No hotspot on this router"),
        tone = JpTone.Info,
        body = Strings.tr("L'assistant configure le hotspot en quelques étapes.", "The wizard sets the hotspot up in a few steps."),
        actionLabel = Strings.tr("Lancer l'assistant", "Start the wizard"),
        onAction = onOpen,
    )
}

/** Revenue of the last days as bars; the title opens the analytics. */
@Composable
internal fun ColumnScope.trendCard(onOpenAnalytics: () -> Unit, stats: MutableState<DashboardStats>, trend: MutableState<List<TrendPoint>>) {
    // The title reads the currency from stats, not from the currency chips, so it changes only
    // when stats is replaced. The button at the end of the row is what opens the analytics.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            Strings.tr("Revenus (7 jours) · ${stats.value.currency}", "Revenue (7 days) · ${stats.value.currency}"),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f),
        )
        TextButton(onClick = onOpenAnalytics) { Text(Strings.tr("Analyses", "Analytics")) }
    }
    // The chart draws every point trend holds; the "7 days" in the title depends on how many
    // points the caller loads.
    BarChart(trend.value, modifier = Modifier.fillMaxWidth().height(90.dp), color = ObteLinColors.success)
}

@Composable
internal fun ColumnScope.uptimeCard(uptime: String) {
    // A single row, with no header of its own.
    InfoRow(Strings.uptime, uptime)
}

/** The router's hotspot servers: name, interface and state. */
@Composable
internal fun ColumnScope.hotspotSummaryCard(servers: MutableState<List<HotspotServer>>) {
    Text(Strings.hotspotServers, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
    // The empty notice and the loop below are not exclusive, but an empty list makes the loop draw
    // nothing.
    if (servers.value.isEmpty()) {
        Text(Strings.tr("Aucun serveur hotspot", "No hotspot server"), color = ObteLinColors.textMuted, style = MaterialTheme.typography.bodySmall)
    }
    // Each server shows its interface and state joined by " · ". A blank interface is filtered
    // out, so the row reads "ether2 · active" or just "active".
    servers.value.forEach { s ->
        InfoRow(s.name, listOf(s.iface, if (s.disabled) Strings.tr("désactivé", "disabled") else Strings.tr("actif", "active")).filter { it.isNotBlank() }.joinToString(" · "))
    }
}

/** Secondary sections, one line each. */
@Composable
internal fun ColumnScope.moreActionsContent(
    onOpenPortal: () -> Unit,
    onOpenAnalytics: () -> Unit,
    onOpenRemote: () -> Unit,
    onOpenReports: () -> Unit,
    onOpenConfig: () -> Unit,
    onOpenProfiles: () -> Unit,
) {
    // The order of the pairs is the order on screen; each entry is a full-width text button that
    // calls its own callback.
    listOf(
        Strings.portal to onOpenPortal,
        Strings.tr("Analyses", "Analytics") to onOpenAnalytics,
        Strings.remote to onOpenRemote,
        Strings.reports to onOpenReports,
        Strings.tr("Configuration", "Configuration") to onOpenConfig,
        Strings.profiles to onOpenProfiles,
    ).forEach { (label, onClick) ->
        TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) { Text(label, modifier = Modifier.fillMaxWidth()) }
    }
}

/** A label on the left, its value on the right. */
@Composable
internal fun InfoRow(label: String, value: String) {
    // SpaceBetween pushes the value to the right edge, however short the label is.
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        Text(value, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * The label for the routers button when routers exist; the next one is for when there are none.
 */
@Composable
internal fun RowScope.routersButtonLabel() { Text(Strings.manageRouters) }

@Composable
internal fun RowScope.routersButtonLabelEmpty() { Text(Strings.addRouter) }

@Composable
internal fun RowScope.monitorButtonLabel() { Text(Strings.monitor) }

/** The refresh icon, a spinner while a reload runs. */
@Composable
internal fun RefreshIcon(refreshing: MutableState<Boolean>) {
    // While refreshing is true, an 18 dp spinner replaces the refresh icon. The dashboard's load
    // effect sets it true at each start and false after each pass of its loop.
    if (refreshing.value) CircularProgressIndicator(modifier = Modifier.size(18.dp), color = ObteLinColors.cyan, strokeWidth = 2.dp)
    else Icon(Icons.Default.Refresh, contentDescription = Strings.tr("Actualiser", "Refresh"))
}

@Composable
internal fun SettingsIcon() {
    // The content description gives the icon-only settings button a spoken label.
    Icon(Icons.Default.Settings, contentDescription = Strings.tr("Paramètres", "Settings"))
}
