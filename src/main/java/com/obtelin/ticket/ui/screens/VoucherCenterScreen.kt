/*
 * The voucher centre: every hotspot voucher of the active router with its health, read fresh from
 * the router (VoucherBulkService.inventory). It filters by state, plan, batch, date and text,
 * repairs the vouchers that need it, disables, enables or deletes a selection (deleted vouchers go
 * to a 30-day archive, with an undo) and restores archived ones. Written from its route and its
 * parts (VoucherCenter*Item, VoucherListHeader, FilterBarItem, RestoreSelectionItem, the bulk
 * panel VoucherCenterAnimatedContent); the revision state reloads everything.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.data.expiry.VoucherCheck
import com.obtelin.ticket.data.expiry.VoucherClassifier
import com.obtelin.ticket.data.expiry.VoucherHealth
import com.obtelin.ticket.data.expiry.VoucherHealthReport
import com.obtelin.ticket.data.repository.ArchivedVoucher
import com.obtelin.ticket.data.repository.BulkAction
import com.obtelin.ticket.data.repository.PlanRepository
import com.obtelin.ticket.data.repository.VoucherBulkService
import com.obtelin.ticket.ui.components.JpActionCard
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.components.JpStageProgress
import com.obtelin.ticket.ui.components.JpTone
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.navigation.LocalActiveRouterId
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/** Centre des jetons : état de chaque jeton du routeur, actions groupées et corbeille. */
@Composable
fun VoucherCenterScreen(onNavigateToVoucherHistory: () -> Unit = {}) {
    val bulk = koinInject<VoucherBulkService>()
    val plans = koinInject<PlanRepository>()
    val scope = rememberCoroutineScope()
    val activeRouterId = LocalActiveRouterId.current

    val report = remember { mutableStateOf<VoucherHealthReport?>(null) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val stage = remember { mutableStateOf<String?>(null) }
    val progress = remember { mutableStateOf(0f) }
    val revision = remember { mutableStateOf(0) }
    val filterName = remember { mutableStateOf(VoucherFilter.ALL.name) }
    val profileFilter = remember { mutableStateOf("") }
    val batchFilter = remember { mutableStateOf("") }
    val dateFilter = remember { mutableStateOf("") }
    val query = remember { mutableStateOf("") }
    val selected = remember { mutableStateOf<Set<String>>(emptySet()) }
    val running = remember { mutableStateOf<Pair<Float, String>?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val confirm = remember { mutableStateOf<BulkAction?>(null) }
    val undo = remember { mutableStateOf<(() -> Unit)?>(null) }
    val archive = remember { mutableStateOf<List<ArchivedVoucher>>(emptyList()) }
    val archiveSelected = remember { mutableStateOf<Set<String>>(emptySet()) }

    // Reads the router again on a router change and after every action (revision).
    LaunchedEffect(activeRouterId, revision.value) {
        stage.value = Strings.tr("Lecture des jetons du routeur…", "Reading the router's vouchers…")
        progress.value = 0.3f
        bulk.inventory()
            .onSuccess { report.value = it; loadError.value = null }
            .onFailure { report.value = null; loadError.value = it.message ?: Strings.tr("Lecture impossible.", "Cannot read.") }
        archive.value = bulk.archive()
        // Selected names that are no longer listed are dropped.
        val names = report.value?.checks.orEmpty().map { it.name }.toSet()
        selected.value = selected.value.intersect(names)
        stage.value = null
    }

    val filter = runCatching { VoucherFilter.valueOf(filterName.value) }.getOrDefault(VoucherFilter.ALL)
    val visible = report.value?.checks.orEmpty().filter { c ->
        (filter.healths == null || c.health in filter.healths) &&
            (profileFilter.value.isBlank() || c.profile == profileFilter.value) &&
            (batchFilter.value.isBlank() || c.batch == batchFilter.value) &&
            (dateFilter.value.isBlank() || c.generatedOn == dateFilter.value) &&
            (query.value.isBlank() || c.name.contains(query.value.trim(), ignoreCase = true) ||
                c.comment.contains(query.value.trim(), ignoreCase = true))
    }

    Box(Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(ObteLinSpacing.screen),
            verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm),
        ) {
            item {
                JpScreenHeader(
                    title = Strings.tr("Centre des jetons", "Voucher centre"),
                    subtitle = Strings.tr("L'état réel de chaque jeton sur le routeur.", "Each voucher's real state on the router."),
                )
            }
            if (stage.value != null) item { VoucherCenterStageProgress(stage, progress) }
            running.value?.let { (fraction, label) -> item { JpStageProgress(stage = label, fraction = fraction) } }
            loadError.value?.let { detail -> item { VoucherCenterRetryCard(detail, revision) } }
            message.value?.let { text -> item { VoucherCenterUndoCard(text, undo) } }
            report.value?.let { current ->
                item { VoucherCenterHealthItem(current, scope, plans, onNavigateToVoucherHistory, running, message, revision) }
                item { with(FilterBarItem(current, filter, filterName, profileFilter, batchFilter, dateFilter, query)) { Content() } }
                item { with(VoucherListHeader(visible, selected, running)) { Content() } }
                items(
                    count = visible.size,
                    key = VoucherCenterItemsKey({ (it as VoucherCheck).name }, visible),
                    contentType = VoucherCenterItemsContentType(VoucherContentType, visible),
                ) { index -> VoucherCenterCheckItem(visible, selected, running)(this, index) }
            }
            if (archive.value.isNotEmpty()) {
                item {
                    JpSectionHeader(
                        Strings.tr("Corbeille", "Archive"),
                        subtitle = Strings.tr(
                            "Jetons supprimés, gardés ${VoucherBulkService.ARCHIVE_DAYS} jours.",
                            "Deleted vouchers, kept ${VoucherBulkService.ARCHIVE_DAYS} days.",
                        ),
                    )
                }
                items(archive.value.size) { index -> VoucherCenterArchiveItem(archive.value, archiveSelected)(this, index) }
                item { RestoreSelectionItem(scope, archive, archiveSelected, bulk, running, message, revision)(this) }
            }
            // Room for the bulk panel over the end of the list.
            item { Spacer(Modifier.height(120.dp)) }
        }
        AnimatedVisibility(
            visible = selected.value.isNotEmpty(),
            modifier = Modifier.align(Alignment.BottomCenter),
        ) {
            with(VoucherCenterAnimatedContent(selected, running, confirm)) { invoke() }
        }
    }

    // The panel only names the action; it runs here once confirmed.
    confirm.value?.let { action ->
        val targets = report.value?.checks.orEmpty().filter { it.name in selected.value }
        val verb = when (action) {
            BulkAction.DISABLE -> Strings.DISABLE
            BulkAction.ENABLE -> Strings.ENABLE
            BulkAction.DELETE -> Strings.DELETE
        }
        AlertDialog(
            onDismissRequest = { confirm.value = null },
            title = { Text("$verb : ${targets.size} jeton(s)") },
            text = {
                Text(
                    if (action == BulkAction.DELETE) {
                        Strings.tr(
                            "Les jetons sont copiés dans la corbeille puis effacés du routeur ; les personnes connectées sont déconnectées.",
                            "Vouchers are copied to the archive, then erased from the router; connected people are disconnected.",
                        )
                    } else {
                        Strings.tr("Le changement est appliqué sur le routeur.", "The change is applied on the router.")
                    },
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    confirm.value = null
                    scope.launch {
                        running.value = 0f to verb
                        val outcome = bulk.apply(action, targets) { p, label -> running.value = p to label }
                        running.value = null
                        message.value = outcome.fold(
                            { o ->
                                when (o.action) {
                                    BulkAction.DELETE -> Strings.tr(
                                        "${o.done} jeton(s) supprimé(s), ${o.archived} dans la corbeille.",
                                        "${o.done} voucher(s) deleted, ${o.archived} archived.",
                                    )
                                    BulkAction.DISABLE -> Strings.tr("${o.done} jeton(s) désactivé(s).", "${o.done} voucher(s) disabled.")
                                    BulkAction.ENABLE -> Strings.tr("${o.done} jeton(s) réactivé(s).", "${o.done} voucher(s) enabled.")
                                }
                            },
                            { it.message },
                        )
                        // A deletion can be undone from the archive.
                        undo.value = if (outcome.isSuccess && action == BulkAction.DELETE) {
                            { scope.launch { restoreVouchers(targets, bulk, running, message, undo, revision) } }
                        } else {
                            null
                        }
                        selected.value = emptySet()
                        revision.value++
                    }
                }) { Text(verb) }
            },
            dismissButton = { TextButton(onClick = { confirm.value = null }) { Text(Strings.cancel) } },
        )
    }
}

/** The scan's summary and counts, with the repair (or, when the engine is not sound, the expiry setup). */
@Composable
internal fun HealthHeader(report: VoucherHealthReport, onRepair: () -> Unit, onOpenExpiry: () -> Unit) {
    JpActionCard(
        title = report.summary(),
        body = Strings.tr(
            "${report.checks.size} jeton(s) · ${report.count(VoucherHealth.NEW)} neuf(s) · " +
                "${report.count(VoucherHealth.RUNNING)} en cours · ${report.problems} à réparer",
            "${report.checks.size} voucher(s) · ${report.count(VoucherHealth.NEW)} unused · " +
                "${report.count(VoucherHealth.RUNNING)} in use · ${report.problems} to repair",
        ),
        tone = when {
            !report.engineHealthy -> JpTone.Bad
            report.problems > 0 -> JpTone.Warn
            else -> JpTone.Good
        },
        actionLabel = when {
            !report.engineHealthy -> Strings.expiry
            report.problems > 0 -> Strings.tr("Réparer", "Repair")
            else -> null
        },
        onAction = if (report.engineHealthy) onRepair else onOpenExpiry,
    )
}

/** Search field and the chips of each filter (state, plan, batch, generation date); "" means all. */
@Composable
internal fun FilterBar(
    report: VoucherHealthReport,
    filter: VoucherFilter,
    onFilter: (VoucherFilter) -> Unit,
    profileFilter: String,
    onProfileFilter: (String) -> Unit,
    batchFilter: String,
    onBatchFilter: (String) -> Unit,
    dateFilter: String,
    onDateFilter: (String) -> Unit,
    query: String,
    onQuery: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs)) {
        OutlinedTextField(
            value = query,
            onValueChange = onQuery,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text(Strings.search) },
        )
        FilterChips(VoucherFilter.entries.map { f ->
            val n = f.healths?.let { hs -> report.checks.count { it.health in hs } } ?: report.checks.size
            f.name to "${f.label()} ($n)"
        }, filter.name) { onFilter(VoucherFilter.valueOf(it)) }
        val profiles = report.checks.map { it.profile }.distinct().sorted()
        if (profiles.size > 1) FilterChips(listOf("" to Strings.tr("Tous les forfaits", "All plans")) + profiles.map { it to it }, profileFilter, onProfileFilter)
        val batches = report.checks.mapNotNull { it.batch }.distinct().sorted()
        if (batches.isNotEmpty()) FilterChips(listOf("" to Strings.tr("Tous les lots", "All batches")) + batches.map { it to it }, batchFilter, onBatchFilter)
        val dates = report.checks.mapNotNull { it.generatedOn }.distinct().sorted()
        if (dates.isNotEmpty()) FilterChips(listOf("" to Strings.tr("Toutes les dates", "All dates")) + dates.map { it to it }, dateFilter, onDateFilter)
    }
}

@Composable
private fun FilterChips(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { (key, label) ->
            FilterChip(selected = key == selected, onClick = { onSelect(key) }, label = { Text(label) })
        }
    }
}

/** One voucher of the centre: its check box, name, plan, state and expiry. */
@Composable
internal fun VoucherRow(check: VoucherCheck, selected: Boolean, enabled: Boolean, onToggle: (Boolean) -> Unit) {
    val state = VoucherFilter.entries.firstOrNull { it.healths?.contains(check.health) == true }?.label()
        ?: Strings.tr("Non géré", "Unmanaged")
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = selected, onCheckedChange = onToggle, enabled = enabled)
        Column(Modifier.weight(1f)) {
            Text(check.name, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace)
            Text(
                listOfNotNull(check.profile, state, check.expiresAt?.let { VoucherClassifier.formatIso(it) }).joinToString(" · "),
                color = if (check.health.needsAttention) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
