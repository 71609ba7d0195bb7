/*
 * The router doctor: a checkup of the active router (RouterDoctor.examine) shown as a health card,
 * the assisted fixes to approve, the live repair steps and one card per area; a repair heals only
 * what is broken and ends with a new checkup. Also the scan and repair its parts call, and the
 * verdict colours, marks and shared report (the same as DoctorAssistScreens.kt's, which stays out of
 * the build: it was written against another doctor API).
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.obtelin.ticket.data.doctor.Area
import com.obtelin.ticket.data.doctor.Checkup
import com.obtelin.ticket.data.doctor.Finding
import com.obtelin.ticket.data.doctor.FixStep
import com.obtelin.ticket.data.doctor.Health
import com.obtelin.ticket.data.doctor.RepairReport
import com.obtelin.ticket.data.doctor.RouterDoctor
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.security.routerOps
import com.obtelin.ticket.platform.ShareHelper
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpLoadingState
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

@Composable
fun RouterDoctorScreen(onConnect: () -> Unit, onVpnSetup: () -> Unit) {
    val repo = koinInject<RouterRepository>()
    val share = koinInject<ShareHelper>()
    val scope = rememberCoroutineScope()
    val activeId by repo.activeRouterId.collectAsState()
    val check = remember { mutableStateOf<Checkup?>(null) }
    val report = remember { mutableStateOf<RepairReport?>(null) }
    val steps = remember { mutableStateOf<List<FixStep>>(emptyList()) }
    val picked = remember { mutableStateOf<Set<String>>(emptySet()) }
    val scanning = remember { mutableStateOf(false) }
    val repairing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val confirm = remember { mutableStateOf<Finding?>(null) }

    // A checkup belongs to the router it was made on.
    LaunchedEffect(activeId) { routerDoctorScreenLoad(check, report, steps, scope, scanning, repairing, error, repo) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.md),
    ) {
        JpScreenHeader(
            title = Strings.tr("Diagnostic & réparation", "Diagnose & repair"),
            subtitle = Strings.tr("Seul ce qui est en panne ou douteux est réparé, rien d'autre n'est touché.",
                "Only what is broken or doubtful is repaired; nothing else is touched."),
            actions = { routerDoctorScreenRow(scope, repo, scanning, repairing, error, check) },
        )
        error.value?.let { Note(it, ObteLinColors.error) }
        val c = check.value
        if (c == null) {
            if (scanning.value) JpCard { JpLoadingState(Strings.tr("Analyse de ton routeur…", "Scanning your router…")) }
        } else {
            JpCard {
                CheckupCard(c, c.findings.filter { it.autoFixable }, repairing.value, scanning.value, scope, repo,
                    check, report, steps, picked, error, share, repairing)
            }
            if (steps.value.isNotEmpty()) JpCard { RouterDoctorColumnContent(steps, repairing, report) }
            val assisted = c.findings.filter { it.assistedFixable }
            if (assisted.isNotEmpty()) JpCard {
                with(AssistedFixesContent(assisted, scope, repo, picked, repairing, check, report, steps, error)) { AssistedFixes() }
            }
            for (area in Area.entries) {
                val fs = c.findings.filter { it.area == area }
                if (fs.isNotEmpty()) JpCard {
                    with(AreaCardContent(area, fs, scope, repo, onConnect, onVpnSetup, c, confirm, check, repairing, report, steps, picked, error)) { invoke() }
                }
            }
        }
    }

    // An assisted fix (it may cut the connection for a moment) asks first.
    confirm.value?.let { f ->
        AlertDialog(
            onDismissRequest = { confirm.value = null },
            confirmButton = {
                TextButton(onClick = {
                    confirm.value = null
                    repair(scope, check, repairing, report, repo, steps, picked, error, setOf(f.id))
                }) { Text(Strings.tr("Réparer", "Repair")) }
            },
            dismissButton = { TextButton(onClick = { confirm.value = null }) { Text(Strings.tr("Annuler", "Cancel")) } },
            title = { Text(f.fix?.label ?: f.title) },
            text = { Text(f.fix?.explain?.ifBlank { null } ?: f.detail) },
        )
    }
}

/** Checks the router again into [check]; nothing starts while a scan or a repair runs. */
internal fun scan(
    scope: CoroutineScope,
    scanning: MutableState<Boolean>,
    repairing: MutableState<Boolean>,
    error: MutableState<String?>,
    repo: RouterRepository,
    check: MutableState<Checkup?>,
) {
    if (scanning.value || repairing.value) return
    scanning.value = true
    error.value = null
    // Results are kept only if the scanned router is still the active one; else the new one is scanned.
    val id = repo.activeRouterId.value
    scope.launch {
        try {
            val checkup = RouterDoctor(routerOps(repo)).examine()
            if (repo.activeRouterId.value == id) check.value = checkup
        } catch (c: CancellationException) {
            throw c
        } catch (t: Throwable) {
            if (repo.activeRouterId.value == id) error.value = Strings.tr("Analyse impossible : ", "Scan failed: ") + (t.message ?: "?")
        }
        scanning.value = false
        if (repo.activeRouterId.value != id) scan(scope, scanning, repairing, error, repo, check)
    }
}

/**
 * Repairs the findings [ids] of the checkup shown (null: every automatic one), the steps shown as
 * they go; the repair's new checkup replaces the old one.
 */
internal fun repair(
    scope: CoroutineScope,
    check: MutableState<Checkup?>,
    repairing: MutableState<Boolean>,
    report: MutableState<RepairReport?>,
    repo: RouterRepository,
    steps: MutableState<List<FixStep>>,
    picked: MutableState<Set<String>>,
    error: MutableState<String?>,
    ids: Set<String>?,
) {
    val before = check.value ?: return
    if (repairing.value) return
    repairing.value = true
    report.value = null
    error.value = null
    scope.launch {
        try {
            val r = RouterDoctor(routerOps(repo)).repair(before, ids) { steps.value = it }
            report.value = r
            check.value = r.after
            picked.value = picked.value - r.healed.toSet()
        } catch (c: CancellationException) {
            throw c
        } catch (t: Throwable) {
            error.value = Strings.tr("Réparation impossible : ", "Repair failed: ") + (t.message ?: "?")
        }
        repairing.value = false
    }
}

/** The colour of a verdict; INFO is neutral grey. */
internal fun hColor(h: Health) = when (h) {
    Health.OK -> ObteLinColors.success
    Health.WARN -> ObteLinColors.amber
    Health.BAD -> ObteLinColors.error
    Health.INFO -> Color.Gray
}

/** One mark per verdict, the same on screen and in the shared report. */
internal fun hIcon(h: Health) = when (h) {
    Health.OK -> "\u2713"; Health.WARN -> "!"; Health.BAD -> "\u2715"; Health.INFO -> "i"
}

/** The plain-language report shared with the technician. */
internal fun doctorReport(c: Checkup, r: RepairReport?): String = buildString {
    appendLine("Diagnostic ObteLin — santé ${c.score}/100 (${c.headline})")
    for (area in Area.entries) {
        val items = c.findings.filter { it.area == area }
        if (items.isEmpty()) continue
        appendLine("\n${area.label}")
        items.forEach { f -> appendLine("  [${hIcon(f.health)}] ${f.title} : ${f.detail}") }
    }
    if (r != null) appendLine("\nRéparation : ${r.healed.size} guérie(s), ${r.remaining.size} restant(s)")
}
