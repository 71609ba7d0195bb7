/*
 * The speed doctor: "why don't I get all my bandwidth?". It diagnoses the active router (the
 * router measures its own download, then its port, processor and the caps set on the network are
 * read), shows the verdict, one card per finding with its fix, and the card that lifts every
 * network-wide cap at once. Each fix is followed by a new diagnosis.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.speed.SpeedDoctor
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpLoadingState
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

@Composable
fun SpeedDoctorScreen() {
    val repo = koinInject<RouterRepository>()
    val doctor = remember(repo) { SpeedDoctor(repo) }
    val scope = rememberCoroutineScope()
    val activeId by repo.activeRouterId.collectAsState()
    val reportState = remember { mutableStateOf<SpeedDoctor.Report?>(null) }
    val fixing = remember { mutableStateOf<String?>(null) }
    val message = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    val running = remember { mutableStateOf(false) }

    // A report belongs to the router it was made on.
    LaunchedEffect(activeId) {
        reportState.value = null
        message.value = null
        snapshotFlow { running.value }.first { !it }
        reportState.value = null
        message.value = null
        runSpeedDoctor(scope, running, message, doctor, reportState, refresh = true)
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.md),
    ) {
        JpScreenHeader(
            title = Strings.tr("Diagnostic du débit", "Speed diagnosis"),
            subtitle = Strings.tr("Pourquoi je n'ai pas tout mon débit ?", "Why don't I get all my bandwidth?"),
        )
        JpPrimaryButton(
            text = if (running.value) Strings.tr("Mesure en cours…", "Measuring…") else Strings.tr("Relancer le diagnostic", "Run the diagnosis again"),
            onClick = { runSpeedDoctor(scope, running, message, doctor, reportState, refresh = true) },
            enabled = !running.value && fixing.value == null,
        )
        message.value?.let { (ok, text) -> Note(text, if (ok) ObteLinColors.success else ObteLinColors.error) }
        val report = reportState.value
        if (report == null) {
            if (running.value) JpCard { JpLoadingState(Strings.tr("Le routeur mesure sa ligne…", "The router measures its line…")) }
        } else {
            ReportCard(report)
            val fixable = report.findings.count { doctor.isBandFix(it) }
            if (fixable > 0) FullBandCard(fixable, scope, doctor, report, fixing, message, running, reportState)
            report.findings.forEach { f ->
                FindingCard(f, scope, fixing, doctor, report, f.title, message, running, reportState)
            }
        }
    }
}

/**
 * Diagnoses again into [reportState]; [refresh] also has the router measure its download (a
 * single fix only reads the tables again). A failure is shown in [message].
 */
internal fun runSpeedDoctor(
    scope: CoroutineScope,
    running: MutableState<Boolean>,
    message: MutableState<Pair<Boolean, String>?>,
    doctor: SpeedDoctor,
    reportState: MutableState<SpeedDoctor.Report?>,
    refresh: Boolean,
) {
    if (running.value) return
    running.value = true
    scope.launch {
        try {
            reportState.value = doctor.diagnose(measure = refresh)
        } catch (c: CancellationException) {
            throw c
        } catch (t: Throwable) {
            message.value = false to (t.message ?: Strings.tr("Diagnostic impossible", "Diagnosis failed"))
        }
        running.value = false
    }
}
