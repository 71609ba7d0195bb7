/*
 * Builds a local performance report for one site over a date window, which the user can narrow to
 * one plan and one operator, then share or print. AnalyticsScreen gets its repositories,
 * preferences and share helper from the current Koin scope and keeps every selection in remembered
 * state. A LaunchedEffect keyed on those selections and a refresh counter recomputes the report.
 * The plan and operator menus take their options from the last computed report. exportReport reads
 * the same state holders to print an HTML sheet or share a PDF, and ReportChoice is the read-only
 * dropdown used for the period, plan and operator.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.components.JpSectionHeader
import kotlinx.datetime.LocalDate
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.report.PerformanceReport
import com.obtelin.ticket.data.report.ReportPreset
import com.obtelin.ticket.data.report.ReportWindow
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.repository.TicketRepository
import com.obtelin.ticket.platform.ShareHelper
import com.obtelin.ticket.platform.isIosPlatform
import com.obtelin.ticket.ui.print.PerformanceReportSheet
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import com.obtelin.ticket.ui.theme.ObteLinTheme
import com.obtelin.ticket.ui.web.printHtml
import java.util.concurrent.CancellationException
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.koin.compose.currentKoinScope

/** Performance report of one site over a date window, filtered by plan and operator. */
@Composable
fun AnalyticsScreen() {
    val scope = currentKoinScope()
    // Keyed on scope, so each dependency is resolved once per scope rather than on every
    // recomposition.
    val tickets = remember(scope) { scope.get<TicketRepository>() }
    val routers = remember(scope) { scope.get<RouterRepository>() }
    val preferences = remember(scope) { scope.get<AppPreferences>() }
    val shareHelper = remember(scope) { scope.get<ShareHelper>() }
    // The site list is read once on first composition and keeps that value while the screen stays
    // composed.
    val sites = remember { routers.listRouters() }
    // Recomputed on every recomposition, but only used when a preset is picked or a custom date is
    // entered.
    val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
    // The starting site is the active router, then the first listed one, then null; null makes the
    // effect report a failure that asks the user to add a site.
    val site = remember { mutableStateOf(routers.activeRouter?.id ?: sites.firstOrNull()?.id) }
    val preset = remember { mutableStateOf(ReportPreset.LAST_7) }
    val selectedWindow = remember { mutableStateOf(ReportWindow.preset(ReportPreset.LAST_7, today)) }
    // The custom date fields keep their own text, separate from selectedWindow; ReportDateInput is
    // given the setter for selectedWindow.
    val from = remember { mutableStateOf(selectedWindow.value.from.toString()) }
    val through = remember { mutableStateOf(selectedWindow.value.through.toString()) }
    val profileFilter = remember { mutableStateOf<String?>(null) }
    val operatorFilter = remember { mutableStateOf<String?>(null) }
    val report = remember { mutableStateOf<PerformanceReport?>(null) }
    val loading = remember { mutableStateOf(true) }
    val failure = remember { mutableStateOf<String?>(null) }
    // Only the Actualiser button increments this, which re-runs the effect with unchanged
    // selections.
    val refreshKey = remember { mutableStateOf(0) }
    val generatedAt = remember { mutableStateOf("") }

    // A change to any key cancels the running computation and starts a new one, so the result of
    // an older selection is never stored.
    LaunchedEffect(site.value, selectedWindow.value, profileFilter.value, operatorFilter.value, refreshKey.value) {
        loading.value = true
        failure.value = null
        // Clearing the report hides the result sections and export bar while loading, and leaves
        // only "Tous" in the plan and operator menus, since their options come from report.value.
        report.value = null
        try {
            // A missing site is raised here so the catch below shows the message like any other
            // failure.
            val id = site.value ?: throw IllegalStateException("Ajoutez un site pour consulter ses rapports.")
            report.value = tickets.performanceReport(id, selectedWindow.value, profileFilter.value, operatorFilter.value)
            // The local date-time text is cut at its first '.', which drops the fraction of a
            // second; text without a dot is kept whole.
            generatedAt.value = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
                .toString().substringBefore('.')
        } catch (e: CancellationException) {
            // Rethrown so that cancellation caused by new keys is not shown as a failure.
            throw e
        } catch (e: Exception) {
            // An exception with a null message falls back to its text form, so an error always appears.
            failure.value = e.message ?: e.toString()
        } finally {
            // This also runs on cancellation; the restarted effect sets loading back to true
            // straight away.
            loading.value = false
        }
    }

    // Falls back to "Site" when no site is selected or the id is not in the list read at first
    // composition.
    val siteLabel = sites.firstOrNull { it.id == site.value }?.displayLabel() ?: "Site"
    val planLabel = profileFilter.value ?: "Tous"
    val operatorLabel = operatorFilter.value ?: "Tous"
    val scopeSummary = "Forfait : $planLabel • Opérateur : $operatorLabel"
    // The currency is looked up for the selected site on every recomposition, so it follows site
    // changes.
    val currency = preferences.currencyForRouter(site.value)

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.md),
    ) {
        item {
            Text(
                "Statistiques de $siteLabel",
                style = MaterialTheme.typography.titleLarge,
                color = ObteLinTheme.colors.onSurface,
            )
        }
        item {
            Column(
                verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm),
                modifier = Modifier.fillMaxWidth().jpcAnalyticsCreamCard().padding(ObteLinSpacing.md),
            ) {
                Text(
                    "Période, forfait et opérateur appliqués de façon synchronisée aux quatre vues.",
                    style = MaterialTheme.typography.labelLarge,
                    color = ObteLinTheme.colors.onSurfaceVariant,
                )
                // The picker gets the state holder itself, and writing to site re-keys the effect.
                AnalyticsSitePicker(site, sites)
                @OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
                ReportChoice(
                    label = "Période",
                    value = preset.value.label,
                    entries = ReportPreset.entries.map { it.name to it.label },
                ) { name ->
                    ReportPreset.valueOf(name)
                        .also(preset::value::set)
                        .let { new ->
                            ReportWindow.preset(new, today)
                                .also { window ->
                                    selectedWindow.value = window
                                    // The text fields are reset to the preset's bounds, so picking
                                    // CUSTOM starts from the window that was last chosen.
                                    from.value = window.from.toString()
                                    through.value = window.through.toString()
                                }
                        }
                }
                // Both custom date fields write straight into selectedWindow, and each change
                // starts a new computation.
                if (preset.value == ReportPreset.CUSTOM) {
                    ReportDateInput(from, "Du AAAA-MM-JJ", { typed ->
                        selectedWindow.value = runCatching { ReportWindow(typed.from, LocalDate.parse(through.value.trim())) }.getOrDefault(typed)
                    }, today)
                    ReportDateInput(through, "Au AAAA-MM-JJ", { typed ->
                        runCatching { LocalDate.parse(from.value.trim()) }.getOrNull()
                            ?.let { start -> runCatching { ReportWindow(start, typed.from) }.getOrNull() }
                            ?.let(selectedWindow::value::set)
                    }, today)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm)) {
                    Box(modifier = Modifier.weight(1f)) {
                        // The "" key is shown as "Tous"; ifBlank turns it into null, which removes
                        // the filter. The other keys are the report's filter values, used as both
                        // key and label.
                        ReportChoice(
                            label = "Forfait",
                            value = profileFilter.value ?: "Tous",
                            entries = listOf("" to "Tous") + (report.value?.availablePlans.orEmpty())
                                .map { it to it },
                        ) { profileFilter.value = it.ifBlank { null } }
                    }
                    Box(modifier = Modifier.weight(1f)) {
                        ReportChoice(
                            label = "Opérateur",
                            value = operatorFilter.value ?: "Tous",
                            entries = listOf("" to "Tous") + (report.value?.availableOperators.orEmpty())
                                .map { it to it },
                        ) { operatorFilter.value = it.ifBlank { null } }
                    }
                }
            }
        }
        item {
            if (loading.value) {
                Text("Calcul du rapport local...", color = ObteLinTheme.colors.onSurfaceVariant)
            }
        }
        // The error gets its own list item only when there is a message.
        failure.value?.let { message ->
            item {
                Column(verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm)) {
                    Text(
                        message,
                        color = ObteLinTheme.colors.tertiary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        // The result sections and export bar exist only once a report has been computed.
        report.value?.let { current ->
            item { AnalyticsOverviewRow(current, currency, generatedAt.value) }
            item { AnalyticsMainRow(current) }
            item { AnalyticsFindingsRow(current, currency) }
            item { AnalyticsProfilePerformance(current, currency) }
            item { AnalyticsFooter(current) }
            item {
                // Both actions share exportReport; printOnly chooses between printing and sharing.
                AnalyticsSummaryBar(
                    busy = loading.value,
                    onExport = { exportReport(siteLabel, currency, scopeSummary, shareHelper, report, loading, generatedAt, selectedWindow, failure, printOnly = false) },
                    onPrint = { exportReport(siteLabel, currency, scopeSummary, shareHelper, report, loading, generatedAt, selectedWindow, failure, printOnly = true) },
                )
            }
        }
        item {
            // Disabled while loading, so a refresh cannot be requested during a computation.
            KumbaGhostButton(
                onClick = { refreshKey.value += 1 },
                enabled = !loading.value,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Actualiser") }
        }
    }
}

/**
 * Runs from click handlers, outside composition, and reads the state holders at the moment of the
 * click.
 */
private fun exportReport(
    siteLabel: String,
    currency: String,
    scopeSummary: String,
    shareHelper: ShareHelper,
    report: MutableState<PerformanceReport?>,
    loading: MutableState<Boolean>,
    generatedAt: MutableState<String>,
    selectedWindow: MutableState<ReportWindow>,
    failure: MutableState<String?>,
    printOnly: Boolean,
) {
    // Returns silently when there is no report yet or a new one is being computed, so a cleared or
    // outdated snapshot is never exported.
    val snapshot = report.value ?: return
    if (loading.value) return
    try {
        // On iOS both buttons print the rendered HTML; elsewhere only Print does, and Export
        // shares a PDF built from the text form of the report.
        if (printOnly || isIosPlatform()) {
            printHtml(
                PerformanceReportSheet.render(snapshot, siteLabel, currency, scopeSummary, generatedAt.value),
                "Rapport-${selectedWindow.value.from}-${selectedWindow.value.through}",
            )
        } else {
            // The file name is made from the selected window's bounds, for example
            // Rapport-<from>-<through>.pdf.
            shareHelper.sharePdf(
                fileName = "Rapport-${selectedWindow.value.from}-${selectedWindow.value.through}.pdf",
                content = PerformanceReportSheet.text(snapshot, siteLabel, currency, scopeSummary, generatedAt.value),
                title = "Rapport de performance",
            )
        }
    } catch (e: Exception) {
        // Export errors use the same failure slot as computation errors, and the next effect run
        // clears them.
        failure.value = "Export impossible : ${e.message}"
    }
}

/**
 * A read-only outlined field anchors a dropdown menu. The field shows the value text from the
 * caller, while onSelect receives the key of the chosen entry.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ReportChoice(
    label: String,
    value: String,
    entries: List<Pair<String, String>>,
    onSelect: (String) -> Unit,
) {
    // Each dropdown keeps its own open state, so opening one menu does not affect the others.
    val expanded = remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded = expanded.value, onExpandedChange = { expanded.value = it }) {
        OutlinedTextField(
            value = value,
            onValueChange = {},
            readOnly = true,
            label = { Text(label) },
            trailingIcon = {
                ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value)
            },
            modifier = Modifier.menuAnchor().fillMaxWidth(),
        )
        ExposedDropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
            // Entries are (key, label) pairs: the period menu passes enum names as keys and
            // display labels as text.
            entries.forEach { (key, labelText) ->
                DropdownMenuItem(
                    text = { Text(labelText) },
                    onClick = {
                        onSelect(key)
                        expanded.value = false
                    },
                )
            }
        }
    }
}

/** The form's card: rounded, on the theme's variant surface so its text reads in both themes. */
@Composable
private fun Modifier.jpcAnalyticsCreamCard(): Modifier =
    clip(RoundedCornerShape(16.dp)).background(MaterialTheme.colorScheme.surfaceVariant)

/** The site whose sales are reported, among the saved routers. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AnalyticsSitePicker(site: MutableState<String?>, sites: List<RouterConfig>) {
    ReportChoice(
        label = "Site",
        value = sites.firstOrNull { it.id == site.value }?.displayLabel() ?: "Site",
        entries = sites.map { it.id to it.displayLabel() },
    ) { site.value = it }
}

/**
 * A day typed as AAAA-MM-JJ; once it is a valid day up to today, the window runs from that day
 * through today.
 */
@Composable
private fun ReportDateInput(text: MutableState<String>, label: String, onWindow: (ReportWindow) -> Unit, today: LocalDate) {
    val day = runCatching { LocalDate.parse(text.value.trim()) }.getOrNull()
    OutlinedTextField(
        value = text.value,
        onValueChange = { typed ->
            text.value = typed.take(10)
            runCatching { LocalDate.parse(typed.trim()) }.getOrNull()
                ?.let { runCatching { ReportWindow(it, today) }.getOrNull() }
                ?.let(onWindow)
        },
        label = { Text(label) },
        isError = day == null || day > today,
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

/** Revenue, tickets and update time. */
@Composable
private fun LazyItemScope.AnalyticsOverviewRow(report: PerformanceReport, currency: String, generated: String) {
    val generatedState = remember(generated) { mutableStateOf(generated) }
    AnalyticsScreenSummaryCard(report, currency, generatedState)(this)
}

/** The daily trend. */
@Composable
private fun LazyItemScope.AnalyticsMainRow(report: PerformanceReport) = AnalyticsScreenTrendCard(report)(this)

/** The best plan, operator and day of the period. */
@Composable
private fun AnalyticsFindingsRow(report: PerformanceReport, currency: String) {
    JpCard {
        JpSectionHeader("Points clés")
        val plan = report.plans.firstOrNull()
        val operator = report.operators.firstOrNull()
        val day = report.days.maxByOrNull { it.amount }?.takeIf { it.amount > 0 }
        Text(
            plan?.let { "Forfait le plus vendu : ${it.label} (${it.tickets} tickets, ${PerformanceReportSheet.money(it.amount)} $currency)" }
                ?: "Aucune vente sur la période.",
        )
        operator?.let { Text("Meilleur opérateur : ${it.label} (${it.tickets} tickets, ${PerformanceReportSheet.money(it.amount)} $currency)") }
        day?.let { Text("Meilleur jour : ${it.day} (${PerformanceReportSheet.money(it.amount)} $currency)") }
    }
}

/** Sales by plan. */
@Composable
private fun AnalyticsProfilePerformance(report: PerformanceReport, currency: String) {
    JpCard { AnalyticsScreenPlanBars(report, currency)(this) }
}

/** The period and the number of sales behind the figures. */
@Composable
private fun AnalyticsFooter(report: PerformanceReport) {
    Text(
        "Du ${report.window.from} au ${report.window.through} • ${report.sales.size} vente(s) enregistrée(s)",
        style = MaterialTheme.typography.bodySmall,
        color = ObteLinTheme.colors.onSurfaceVariant,
    )
}

/** Share the report as a PDF, or print it. */
@Composable
private fun AnalyticsSummaryBar(busy: Boolean, onExport: () -> Unit, onPrint: () -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm)) {
        JpPrimaryButton("Partager le PDF", onExport, modifier = Modifier.weight(1f), enabled = !busy)
        KumbaGhostButton(onClick = onPrint, enabled = !busy, modifier = Modifier.weight(1f)) { Text("Imprimer") }
    }
}

/** A secondary, outlined button. */
@Composable
private fun KumbaGhostButton(onClick: () -> Unit, enabled: Boolean, modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    OutlinedButton(onClick = onClick, modifier = modifier, enabled = enabled, content = content)
}
