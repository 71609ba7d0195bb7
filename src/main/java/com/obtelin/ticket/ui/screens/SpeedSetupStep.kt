/*
 * Runs the hotspot speed probe, writes the throughput and latency into the caller's screen state,
 * and returns a short summary. It throws when no throughput was measured.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.i18n.Strings

/**
 * Mesure la vitesse du hotspot (débit et latence) et publie les valeurs dans
 * l'état de l'écran. Échoue si aucun débit n'a pu être mesuré.
 */
suspend fun runSpeedSetupStep(
    repo: RouterRepository,
    speedSetupBusy: MutableState<Boolean>,
    setupSpeedMbps: MutableState<Double?>,
    setupLatencyMs: MutableState<Double?>,
): String {
    speedSetupBusy.value = true
    val (mbps, ping) = repo.setupSpeedProbe()           // mesure uniquement
    speedSetupBusy.value = false
    // Both values are published before the null check, so the screen shows the probe result even
    // when the step then fails.
    setupSpeedMbps.value = mbps
    setupLatencyMs.value = ping
    val mb = mbps
        ?: error(Strings.tr("mesure impossible (fetch bloqué ou Internet absent)", "measurement failed"))
    return buildString {
        // Truncates to one decimal place: 12.37 becomes 123 / 10.0 = 12.3 Mb/s. Latency is also
        // truncated, to whole milliseconds.
        append("${(mb * 10).toInt() / 10.0} Mb/s")
        ping?.let { append(" · ${it.toInt()} ms") }
    }
}
