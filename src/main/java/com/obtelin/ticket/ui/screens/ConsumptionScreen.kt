/*
 * Consumption of the active router. ConsumptionService switches the router's hourly sampler (the
 * jpc-conso script and scheduler) on and off and reads back the samples the router keeps; they are
 * folded into the screen's ConsoHistory and reported by Consumption.report: today, yesterday, the
 * current cycle with its average and projection, the last days, the WAN interfaces, the months and
 * the plans with their bytes and users. The history can be shared as CSV.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.obtelin.ticket.data.conso.ConsoHistory
import com.obtelin.ticket.data.conso.ConsoReport
import com.obtelin.ticket.data.conso.ConsoSettings
import com.obtelin.ticket.data.conso.Consumption
import com.obtelin.ticket.data.conso.ConsumptionService
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.security.routerOps
import com.obtelin.ticket.platform.ShareHelper
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import com.obtelin.ticket.ui.theme.ObteLinTheme
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/** Consumption report of the active router, from the samples it records. */
@Composable
fun ConsumptionScreen() {
    // Both come from Koin; the repository is the router being reported on and ShareHelper only
    // serves the CSV export at the bottom.
    val repo = koinInject<RouterRepository>()
    val share = koinInject<ShareHelper>()
    // Remembered with repo as key, so a different repository instance gets a new
    // ConsumptionService, while recompositions reuse the same one.
    val service = remember(repo) { ConsumptionService(routerOps(repo)) }
    val scope = rememberCoroutineScope()
    // Survives recompositions and reloads; each sync receives the previous history and its result
    // replaces it, so samples accumulate across refreshes.
    var history by remember { mutableStateOf(ConsoHistory()) }
    var report by remember { mutableStateOf<ConsoReport?>(null) }
    var users by remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    var recording by remember { mutableStateOf(false) }
    // Starts true so every action button is disabled until the first load has finished.
    var busy by remember { mutableStateOf(true) }
    var message by remember { mutableStateOf<String?>(null) }
    // Only a trigger: each increment restarts the LaunchedEffect below, and the number itself is
    // never read.
    var refresh by remember { mutableStateOf(0) }

    // The history is kept across reloads: samples already ingested are skipped by Consumption.ingest.
    LaunchedEffect(refresh) {
        busy = true
        // The steps run in order and the first failure skips the rest; values already assigned
        // keep their new contents and the others keep their previous ones. A successful load
        // leaves message untouched.
        runCatching {
            recording = service.recording()
            history = service.sync(history)
            users = service.usersPerPlan()
            // The report's day is the router's own date when routerToday returns one, otherwise
            // the date of service.now(); the default ConsoSettings() is used.
            report = Consumption.report(history, service.wan(), service.routerToday() ?: service.now().date, ConsoSettings())
        }.onFailure { message = it.message }
        // Reached after success and failure alike, so busy always ends false once the load
        // completes.
        busy = false
    }

    // busy is raised before launching so the buttons disable at once; act never clears it itself,
    // because the refresh it bumps reruns the load, which sets busy back to false.
    fun act(block: suspend () -> String) {
        busy = true
        scope.launch {
            // The block's returned text, or the exception's message (possibly null, which hides
            // the line), becomes the message shown in the sampling card.
            message = runCatching { block() }.getOrElse { it.message }
            refresh++
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.md),
    ) {
        item {
            Text(Strings.tr("Consommation", "Consumption"), style = MaterialTheme.typography.titleLarge, color = ObteLinTheme.colors.onSurface)
        }
        item {
            JpCard {
                JpSectionHeader(
                    Strings.tr("Relevé horaire", "Hourly sampling"),
                    subtitle = if (recording) Strings.tr("Actif sur le routeur", "Running on the router")
                    else Strings.tr("Arrêté", "Stopped"),
                )
                message?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                // Running sampling offers a manual sample and a stop; stopped sampling offers only
                // a start. enable and disable supply their own message text, while sampleNow's
                // text is fixed here.
                if (recording) {
                    JpPrimaryButton(Strings.tr("Relever maintenant", "Sample now"), { act { service.sampleNow(); Strings.tr("Relevé effectué.", "Sample taken.") } }, Modifier.fillMaxWidth(), enabled = !busy)
                    OutlinedButton(onClick = { act { service.disable() } }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                        Text(Strings.tr("Arrêter le relevé", "Stop sampling"))
                    }
                } else {
                    JpPrimaryButton(Strings.tr("Activer le relevé", "Start sampling"), { act { service.enable() } }, Modifier.fillMaxWidth(), enabled = !busy)
                }
            }
        }
        // report stays null until one load has fully succeeded, so the cycle, plan and history
        // cards and the CSV export are all hidden before that.
        report?.let { r ->
            item {
                JpCard {
                    JpSectionHeader(Strings.tr("Cycle du ${r.cycleStart} au ${r.cycleEnd}", "Cycle from ${r.cycleStart} to ${r.cycleEnd}"))
                    Text(Strings.tr("Aujourd'hui : ${usageBytes(r.today)} • Hier : ${usageBytes(r.yesterday)}", "Today: ${usageBytes(r.today)} • Yesterday: ${usageBytes(r.yesterday)}"))
                    Text(Strings.tr("Ce cycle : ${usageBytes(r.cycleTotal)} (précédent : ${usageBytes(r.previousCycleTotal)})", "This cycle: ${usageBytes(r.cycleTotal)} (previous: ${usageBytes(r.previousCycleTotal)})"))
                    Text(Strings.tr("Moyenne : ${usageBytes(r.averagePerDay)}/jour sur ${r.daysElapsed} j • Projection : ${usageBytes(r.projection)}", "Average: ${usageBytes(r.averagePerDay)}/day over ${r.daysElapsed} d • Projection: ${usageBytes(r.projection)}"))
                    // A missing fraction shows 0 %; otherwise the value is truncated, so 0.734
                    // gives 73 %.
                    r.quotaBytes?.let { q -> Text(Strings.tr("Quota : ${usageBytes(q)} (${((r.quotaFraction ?: 0f) * 100).toInt()} %)", "Quota: ${usageBytes(q)} (${((r.quotaFraction ?: 0f) * 100).toInt()} %)")) }
                }
            }
            item {
                JpCard {
                    JpSectionHeader(Strings.tr("Par forfait", "By plan"))
                    // Plans from the report come first in their order, then plan names seen only
                    // in users; distinct keeps the first occurrence. Example: report plans A and B
                    // with users {B: 3, C: 1} gives A, B, C, and C shows 0 bytes.
                    val plans = (r.plans.map { it.first } + users.keys).distinct()
                    if (plans.isEmpty()) Text(Strings.tr("Aucun forfait sur le routeur.", "No plan on the router."))
                    plans.forEach { plan ->
                        val row = r.plans.firstOrNull { it.first == plan }
                        Text(Strings.tr(
                            "$plan : ${users[plan] ?: 0} utilisateur(s) • ${usageBytes(row?.second ?: 0)} ce cycle (${usageBytes(row?.third ?: 0)} avant)",
                            "$plan: ${users[plan] ?: 0} user(s) • ${usageBytes(row?.second ?: 0)} this cycle (${usageBytes(row?.third ?: 0)} before)",
                        ))
                    }
                }
            }
            item {
                JpCard {
                    JpSectionHeader(Strings.tr("Historique", "History"))
                    // Days with zero bytes are dropped. The empty text depends only on days and
                    // interfaces, so months alone never suppress it.
                    val days = r.daily.filter { it.second > 0 }
                    if (days.isEmpty() && r.interfaces.isEmpty()) Text(Strings.tr("Aucun relevé pour l'instant.", "No sample yet."))
                    days.forEach { (day, b) -> Text("$day : ${usageBytes(b)}") }
                    r.interfaces.forEach { (iface, b) -> Text("$iface : ${usageBytes(b)}") }
                    // The month number is padded to two digits, so March 2024 prints as 2024-03;
                    // months with zero bytes are skipped.
                    r.months.filter { it.second > 0 }.forEach { (month, b) -> Text("${month.year}-${month.monthNumber.toString().padStart(2, '0')} : ${usageBytes(b)}") }
                }
            }
            item {
                OutlinedButton(
                    onClick = { share.shareCsv("consommation", Consumption.csv(history, r.wan), Strings.tr("Consommation", "Consumption")) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(Strings.tr("Exporter en CSV", "Export as CSV")) }
            }
        }
    }
}

/** Bytes as Consumption.gb writes them, with the unit it chose. */
private fun usageBytes(b: Long): String = Consumption.gb(b) + when {
    // The unit is picked from b itself, with the largest unit starting at 1000 GiB rather than
    // 1024 GiB. Example: 1.5 GiB gives " Go", 500 bytes gives " Ko", and 0 or a negative count
    // gives " o".
    b >= 1024L * 1024 * 1024 * 1000 -> " To"
    b >= 1024L * 1024 * 1024 -> " Go"
    b >= 1024L * 1024 -> " Mo"
    b > 0 -> " Ko"
    else -> " o"
}
