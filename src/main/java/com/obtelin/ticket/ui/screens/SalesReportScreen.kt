/*
 * Shows a sales and usage report that is computed on the active router for a chosen time window,
 * then offers CSV and PDF exports. A LaunchedEffect keyed on the router, the window and a retry
 * counter first calls ensureConnected and then consumptionReport. It stores either the report or
 * the error message in Compose state, and the report sections below read from that state. Each
 * section appears only when the report has data for it. The CSV export reads app-recorded sales
 * from TicketRepository, while the PDF export renders the current in-memory report through
 * reportText.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FileDownload
import androidx.compose.material.icons.rounded.PictureAsPdf
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obtelin.ticket.data.expiry.ActivityAssistant
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.report.ConsumptionReport
import com.obtelin.ticket.data.report.ConsumptionWindow
import com.obtelin.ticket.data.repository.PlanRepository
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.repository.TicketRepository
import com.obtelin.ticket.domain.model.ReportPeriod
import com.obtelin.ticket.platform.ShareHelper
import com.obtelin.ticket.ui.components.JpActionCard
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.components.JpStageProgress
import com.obtelin.ticket.ui.components.JpTone
import com.obtelin.ticket.ui.components.formatVolume
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.navigation.LocalActiveRouterId
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing

import org.koin.compose.koinInject

/**
 * All amounts on this screen, including the animated hero revenue, go through
 * ActivityAssistant.formatAmount, so they share one number format.
 */
private fun money(v: Double): String = ActivityAssistant.formatAmount(v)

/**
 * Integer division splits the seconds into whole hours and leftover minutes. From one day upward
 * the minutes are dropped: 90061 s gives h=25, so the result is "1 j 1 h". 3720 s gives "1 h 02",
 * with the minutes padded to two digits. 59 s gives "0 min".
 */
private fun duration(seconds: Long): String {
    val h = seconds / 3600
    val m = seconds % 3600 / 60
    return when {
        h >= 24 -> "${h / 24} j ${h % 24} h"
        h > 0 -> "$h h ${m.toString().padStart(2, '0')}"
        else -> "$m min"
    }
}

/**
 * Plans are coloured by index modulo the list size, in both the stacked bar and the legend, so
 * their colours match. A seventh plan reuses the first colour.
 */
private val palette = listOf(
    Color(0xFF19C6A7), Color(0xFF3CC6EE), Color(0xFFE91E63),
    Color(0xFFF5B841), Color(0xFF8B7CF6), Color(0xFF2FD39A),
)

/**
 * Rapport de ventes et de consommation, calculé sur le routeur.
 */
@Composable
fun SalesReportScreen() {
    // Every dependency is resolved from Koin on each composition of this screen.
    val planRepo: PlanRepository = koinInject()
    val ticketRepo: TicketRepository = koinInject()
    val routerRepo: RouterRepository = koinInject()
    val preferences: AppPreferences = koinInject()
    val share: ShareHelper = koinInject()
    val routerId = LocalActiveRouterId.current
    // The currency is read only when routerId changes. A preference change made while the same
    // router stays active is not picked up until the key changes.
    val currency = remember(routerId) { preferences.currency }

    // The window is kept as the enum name string so that rememberSaveable can store it. Keying it
    // on routerId resets the selection to TODAY when the router switches.
    var windowName by rememberSaveable(routerId) { mutableStateOf(ConsumptionWindow.TODAY.name) }
    val window = ConsumptionWindow.valueOf(windowName)
    // Keyed on routerId, so the previous router's figures are dropped on a switch. A window change
    // keeps the old report visible until the new one arrives.
    var report by remember(routerId) { mutableStateOf<ConsumptionReport?>(null) }
    // Starting at true shows the progress indicator before the effect's first run.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // This counter exists only to be an effect key: the retry action increments it, which restarts
    // the load with the same router and window.
    var reloadKey by remember { mutableStateOf(0) }

    // A change to any key cancels the running load and starts a new one. The error is cleared up
    // front, but report is not, so on failure the last good report stays on screen under the error
    // card.
    LaunchedEffect(routerId, windowName, reloadKey) {
        loading = true
        error = null
        // The return value of ensureConnected is not used. Only the Result from consumptionReport
        // decides between report and error.
        routerRepo.ensureConnected()
        planRepo.consumptionReport(window)
            .onSuccess { report = it }
            .onFailure { error = it.message }
        // Reached after either outcome, so the progress indicator goes away on both success and
        // failure.
        loading = false
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.md),
    ) {
        // The subtitle is null when no router is active, so the header then shows only the title.
        JpScreenHeader(
            Strings.tr("Ventes et consommation", "Sales and usage"),
            subtitle = routerRepo.activeRouter?.displayLabel(),
        )

        // Horizontal scrolling keeps the four chips on one line on narrow screens instead of
        // wrapping them.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs),
            verticalAlignment = Alignment.Top,
        ) {
            // Each chip is selected by comparing enums. A click writes the enum name back, which
            // changes an effect key and triggers a new load.
            listOf(
                ConsumptionWindow.TODAY to Strings.tr("Aujourd'hui", "Today"),
                ConsumptionWindow.WEEK to Strings.tr("7 jours", "7 days"),
                ConsumptionWindow.MONTH to Strings.tr("30 jours", "30 days"),
                ConsumptionWindow.ALL to Strings.tr("Tout", "All"),
            ).forEach { (w, label) ->
                FilterChip(
                    selected = window == w,
                    onClick = { windowName = w.name },
                    label = { Text(label) },
                )
            }
        }

        // The progress indicator is drawn above any existing report rather than replacing it, so
        // stale figures remain visible while a load runs.
        if (loading) JpStageProgress(Strings.tr("Lecture des jetons sur le routeur…", "Reading vouchers on the router…"), null)
        // A retry bumps reloadKey. The detail text prefixes the failure message with an
        // explanation that the report depends on the router.
        error?.let {
            JpActionCard(
                title = Strings.tr("Routeur injoignable", "Router unreachable"),
                detail = Strings.tr("Le rapport est calculé sur le routeur. ", "The report is computed on the router. ") + it,
                tone = JpTone.Bad,
                actionLabel = Strings.tr("Réessayer", "Retry"),
                onAction = { reloadKey++ },
            )
        }

        report?.let { r ->
            ReportHero(r, currency)
            // Used vouchers with no known date can only fall into the ALL window. This note
            // explains why the totals differ between windows.
            if (r.undatedUsed > 0) {
                Text(
                    Strings.tr(
                        "${r.undatedUsed} jeton(s) utilisé(s) sans date connue ne sont comptés que dans « Tout ».",
                        "${r.undatedUsed} used voucher(s) without a known date are counted only in “All”.",
                    ),
                    color = ObteLinColors.textMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            InsightsCard(r, currency)
            // PlanBreakdown filters again to plans with sales. This guard only avoids showing an
            // empty card.
            if (r.plans.any { it.sold > 0 }) PlanBreakdown(r, currency)
            // At least two days are required, because the chart labels the first and last entries
            // and spreads bars across the width.
            if (r.dailySold.size >= 2) ActivityChart(r.dailySold)
            if (r.topVouchers.isNotEmpty()) TopVouchers(r)
            if (r.unusedTotal > 0) StockCard(r)
        }

        JpCard {
            JpSectionHeader(Strings.tr("Exports", "Exports"), description = Strings.tr("Historique des ventes enregistrées par l'application.", "Sales history recorded by the app."))
            Row(horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm), verticalAlignment = Alignment.Top) {
                // The router window is mapped to an app-side export period. ALL has no counterpart
                // and falls back to MONTH, the same as MONTH.
                val period = when (window) {
                    ConsumptionWindow.TODAY -> ReportPeriod.DAY
                    ConsumptionWindow.WEEK -> ReportPeriod.WEEK
                    else -> ReportPeriod.MONTH
                }
                // The CSV covers the sales recorded by the app within
                // ticketRepo.periodRange(period). It does not come from the router report shown
                // above.
                OutlinedButton(onClick = {
                    val (fromMs, toMs) = ticketRepo.periodRange(period)
                    share.shareCsv("ventes-obtelin", ticketRepo.salesCsv(fromMs, toMs, currency), Strings.reports)
                }, modifier = Modifier.weight(1f), shape = MaterialTheme.shapes.medium) {
                    Icon(Icons.Rounded.FileDownload, null)
                    Spacer(Modifier.width(ObteLinSpacing.xs))
                    Text(Strings.csv)
                }
                // The PDF is built from the report currently held in state. While it is still
                // null, for example during the first load, the export contains only the header and
                // "Aucune donnée.".
                OutlinedButton(onClick = {
                    share.sharePdf(
                        fileName = "rapport-ventes",
                        content = reportText(report, currency, routerRepo.activeRouter?.displayLabel().orEmpty()),
                        title = Strings.reports,
                    )
                }, modifier = Modifier.weight(1f), shape = MaterialTheme.shapes.medium) {
                    Icon(Icons.Rounded.PictureAsPdf, null)
                    Spacer(Modifier.width(ObteLinSpacing.xs))
                    Text(Strings.pdf)
                }
            }
        }
    }
}

/**
 * The revenue animates from its previous value to the new total over 900 ms. Because money()
 * formats the animated value on each frame, the displayed figure counts toward the target.
 */
@Composable
private fun ReportHero(report: ConsumptionReport, currency: String) {
    val revenue by animateFloatAsState(report.revenueTotal.toFloat(), tween(900, easing = FastOutSlowInEasing), label = "rev")
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(Brush.linearGradient(listOf(Color(0xFF0E2A2E), Color(0xFF0A1824), Color(0xFF1A1230))))
            .border(1.dp, ObteLinColors.signal.copy(alpha = 0.20f), RoundedCornerShape(24.dp))
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(Strings.tr("Recette", "Revenue"), color = ObteLinColors.textSecondary, fontSize = 13.sp)
        Text(
            money(if (revenue == report.revenueTotal.toFloat()) report.revenueTotal else revenue.toDouble()) + " $currency",
            color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Black,
        )
        // The two rows each hold two stats of equal width, using weight 1f each.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            HeroStat(Strings.tr("Jetons vendus", "Vouchers sold"), report.soldTotal.toString(), ObteLinColors.signal, Modifier.weight(1f))
            HeroStat(Strings.tr("Consommé", "Used"), formatVolume(report.bytesTotal), ObteLinColors.cyan, Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            HeroStat(Strings.tr("Temps connecté", "Time online"), duration(report.uptimeTotalSeconds), ObteLinColors.amber, Modifier.weight(1f))
            HeroStat(Strings.tr("Recette / jeton", "Per voucher"), money(report.avgRevenue) + " $currency", ObteLinColors.magentaBright, Modifier.weight(1f))
        }
    }
}

/**
 * Draws a coloured dot with a label above a bold value. The caller passes a weighted modifier so
 * that sibling stats share the row width.
 */
@Composable
private fun HeroStat(label: String, value: String, color: Color, modifier: Modifier) {
    Column(modifier.clip(RoundedCornerShape(16.dp)).background(Color.White.copy(alpha = 0.05f)).padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(8.dp).clip(CircleShape).background(color))
            Spacer(Modifier.width(6.dp))
            Text(label, color = ObteLinColors.textSecondary, fontSize = 11.sp)
        }
        Text(value, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}

/** Phrases calculées depuis les chiffres du rapport. */
@Composable
private fun InsightsCard(report: ConsumptionReport, currency: String) {
    // Sentences are added in a fixed order. Every takeIf guard drops a sentence whose figure would
    // be zero. When several plans tie, maxByOrNull picks the first of them in list order.
    val insights = buildList {
        // Fires only when soldTotal is zero. The plan sentences that follow are then usually
        // skipped by their own zero guards.
        if (report.soldTotal == 0) {
            add(Strings.tr("Aucun jeton utilisé sur cette période.", "No voucher used in this period."))
        }
        report.plans.maxByOrNull { it.revenue }?.takeIf { it.revenue > 0 }?.let {
            add(Strings.tr("Le forfait « ${it.profile} » rapporte le plus : ${money(it.revenue)} $currency (${it.sold} jetons).", "Plan “${it.profile}” earns the most: ${money(it.revenue)} $currency (${it.sold} vouchers)."))
        }
        report.plans.maxByOrNull { it.sold }?.takeIf { it.sold > 0 }?.let {
            add(Strings.tr("Le plus vendu : « ${it.profile} » avec ${it.sold} jetons.", "Best seller: “${it.profile}” with ${it.sold} vouchers."))
        }
        // Ranks plans by average bytes per voucher, not by total bytes, so a plan with few but
        // heavy users can win here.
        report.plans.maxByOrNull { it.avgBytes }?.takeIf { it.avgBytes > 0 }?.let {
            add(Strings.tr("Consommation moyenne la plus forte : « ${it.profile} », ${formatVolume(it.avgBytes)} par jeton.", "Highest average usage: “${it.profile}”, ${formatVolume(it.avgBytes)} per voucher."))
        }
        // The down and up figures are listed separately only when there is any traffic at all.
        if (report.bytesTotal > 0) {
            add(Strings.tr("Volume : ${formatVolume(report.bytesDown)} reçus par les clients, ${formatVolume(report.bytesUp)} envoyés.", "Volume: ${formatVolume(report.bytesDown)} downloaded by clients, ${formatVolume(report.bytesUp)} uploaded."))
        }
        // The range is inclusive: 1 to 5 counts as low stock, while 0 is left out because an empty
        // plan is not flagged. StockCard uses the same threshold of 5 for its amber colour.
        report.plans.filter { it.unusedStock in 1..5 }.forEach {
            add(Strings.tr("Stock faible pour « ${it.profile} » : ${it.unusedStock} jeton(s) restant(s).", "Low stock for “${it.profile}”: ${it.unusedStock} left."))
        }
    }
    JpCard {
        JpSectionHeader(Strings.tr("Analyse", "Insights"))
        insights.forEach { Text("• $it", style = MaterialTheme.typography.bodyMedium) }
    }
}

@Composable
private fun PlanBreakdown(report: ConsumptionReport, currency: String) {
    // Only plans with at least one sale take part, so the bar, the legend and the palette indices
    // all line up on the same list.
    val plans = report.plans.filter { it.sold > 0 }
    val total = plans.sumOf { it.revenue }
    // Segments are sized by revenue when there is any, and otherwise by sale count with a floor of
    // 1. Example: revenues 200 and 100 give shares of 2/3 and 1/3. All-zero revenue with 3 and 1
    // sold gives a denominator of 4 and shares of 0.75 and 0.25.
    val denominator = total.takeIf { it > 0 } ?: plans.sumOf { it.sold }.toDouble().coerceAtLeast(1.0)
    JpCard {
        JpSectionHeader(Strings.tr("Par forfait", "By plan"))
        // Barre empilée : chaque forfait occupe une part de la recette (ou des ventes).
        Canvas(Modifier.fillMaxWidth().height(14.dp).clip(CircleShape)) {
            // x accumulates each segment's width so that segments stack left to right. Since the
            // shares sum to 1, the last one ends at the full width.
            var x = 0f
            plans.forEachIndexed { index, plan ->
                val share = (if (total > 0) plan.revenue else plan.sold.toDouble()) / denominator
                val w = size.width * share.toFloat()
                drawRect(color = palette[index % palette.size], topLeft = Offset(x, 0f), size = Size(w, size.height))
                x += w
            }
        }
        // Legend rows use the same index-based palette colour as their bar segment.
        plans.forEachIndexed { index, plan ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(8.dp).clip(CircleShape).background(palette[index % palette.size]))
                Spacer(Modifier.width(6.dp))
                Text(plan.profile, modifier = Modifier.weight(1f))
                Text("${plan.sold}", color = ObteLinColors.textSecondary, fontSize = 12.sp)
                Spacer(Modifier.width(10.dp))
                Text("${money(plan.revenue)} $currency", fontWeight = FontWeight.Bold)
            }
            // The average line appears only for plans with recorded traffic. The average uptime is
            // shown alongside it.
            if (plan.avgBytes > 0) {
                Text(
                    Strings.tr(
                        "Moy. ${formatVolume(plan.avgBytes)} / jeton · ${duration(plan.avgUptimeSeconds)} connecté",
                        "Avg ${formatVolume(plan.avgBytes)} / voucher · ${duration(plan.avgUptimeSeconds)} online",
                    ),
                    modifier = Modifier.padding(start = 14.dp),
                    color = ObteLinColors.textMuted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

@Composable
private fun ActivityChart(days: List<Pair<String, Int>>) {
    // The floor of 1 avoids division by zero when every day has zero sales. All bars then have
    // zero height.
    val max = (days.maxOfOrNull { it.second } ?: 1).coerceAtLeast(1)
    val grow by animateFloatAsState(1f, tween(900), label = "bars")
    JpCard {
        JpSectionHeader(Strings.tr("Jetons vendus par jour", "Vouchers sold per day"))
        Canvas(Modifier.fillMaxWidth().height(140.dp)) {
            // Five 6 px gaps sit between six bars, and the rest is split equally. Example: a width
            // of 600 with 10 days gives (600 − 54) / 10 = 54.6 px per bar.
            val barW = (size.width - (days.size - 1) * 6f) / days.size
            days.forEachIndexed { index, (_, count) ->
                val h = count.toFloat() / max * (size.height - 8f) * grow
                drawRoundRect(
                    brush = Brush.verticalGradient(listOf(ObteLinColors.signal, ObteLinColors.cyan.copy(alpha = 0.5f))),
                    topLeft = Offset(index * (barW + 6f), size.height - h),
                    size = Size(barW, h),
                    cornerRadius = CornerRadius(6f, 6f),
                )
            }
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // Each label drops its first five characters, and only the first and last days get
            // one, which marks the ends of the axis.
            Text(days.first().first.substring(5), modifier = Modifier.weight(1f), color = ObteLinColors.textMuted, fontSize = 10.sp)
            Text(days.last().first.substring(5), color = ObteLinColors.textMuted, fontSize = 10.sp)
        }
    }
}

@Composable
private fun TopVouchers(r: ConsumptionReport) {
    // The largest consumption sets the full-width bar. The floor of 1 keeps the division valid
    // when every voucher reports zero bytes.
    val max = (r.topVouchers.maxOfOrNull { it.bytes } ?: 1L).coerceAtLeast(1L)
    JpCard {
        JpSectionHeader(Strings.tr("Plus gros consommateurs", "Top consumers"))
        r.topVouchers.forEachIndexed { index, v ->
            val fraction by animateFloatAsState((v.bytes.toFloat() / max).coerceIn(0.03f, 1f), tween(800), label = v.name)
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${index + 1}.", modifier = Modifier.width(22.dp), color = ObteLinColors.textMuted, fontSize = 12.sp)
                    Text(v.name, fontWeight = FontWeight.SemiBold, maxLines = 1, modifier = Modifier.weight(1f))
                    Text(formatVolume(v.bytes), color = ObteLinColors.cyan, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
                Text(
                    "${v.profile} · ${duration(v.uptimeSeconds)}",
                    modifier = Modifier.padding(start = 22.dp),
                    style = MaterialTheme.typography.labelSmall,
                    color = ObteLinColors.textMuted,
                )
                // The outer box is a faint full-width track and the inner box fills the animated
                // fraction of it. Both are indented 22 dp to sit under the rank column.
                Box(Modifier.padding(start = 22.dp).fillMaxWidth().height(4.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.06f))) {
                    Box(Modifier.fillMaxWidth(fraction).height(4.dp).clip(CircleShape).background(ObteLinColors.cyan))
                }
            }
        }
    }
}

@Composable
private fun StockCard(r: ConsumptionReport) {
    JpCard {
        // The section description shows the total unsold count. The rows below list only plans
        // that still have stock.
        JpSectionHeader(Strings.tr("Stock de jetons non vendus", "Unsold voucher stock"), description = r.unusedTotal.toString())
        r.plans.filter { it.unusedStock > 0 }.forEach { plan ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Text(plan.profile, modifier = Modifier.weight(1f))
                Text(
                    plan.unusedStock.toString(),
                    color = if (plan.unusedStock <= 5) ObteLinColors.amber else ObteLinColors.textPrimary,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Builds the plain-text body handed to the PDF share. A null report stops after the router line.
 * The period is printed as the raw enum name, and plans without sales are left out.
 */
private fun reportText(r: ConsumptionReport?, currency: String, router: String): String = buildString {
    append("ObteLin — Rapport de ventes et de consommation\n")
    append("Routeur : $router\n")
    if (r == null) {
        append("Aucune donnée.\n")
        return@buildString
    }
    append("Période : ${r.window.name}\n")
    append("Recette : ${money(r.revenueTotal)} $currency\n")
    append("Jetons vendus : ${r.soldTotal}\n")
    append("Volume consommé : ${formatVolume(r.bytesTotal)}\n")
    append("Temps connecté : ${duration(r.uptimeTotalSeconds)}\n\n")
    append("Par forfait :\n")
    r.plans.filter { it.sold > 0 }.forEach {
        // Each plan line repeats its sales, revenue and total bytes, not the per-voucher averages
        // shown on screen.
        append("- ${it.profile} : ${it.sold} jetons, ${money(it.revenue)} $currency, ${formatVolume(it.bytes)}\n")
    }
    // The unsold total is written even when it is zero, unlike on screen, where StockCard is
    // hidden in that case.
    append("\nStock non vendu : ${r.unusedTotal}\n")
}
