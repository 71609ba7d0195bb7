/*
 * Renders a card that offers to lift, in one tap, every cap that throttles the whole network, with
 * the number of such caps passed in as fixable. Its button launches a coroutine in the caller's
 * scope that calls openFullBand on the doctor and turns the returned ok count and failure list
 * into a status message. It then clears fixing and reruns the diagnosis with refresh set to true.
 * The fixing, message, running and report states are passed in by the caller, so what this card
 * writes to them is seen wherever else the caller reads them.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.data.speed.SpeedDoctor
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.theme.ObteLinColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun FullBandCard(
    fixable: Int,
    scope: CoroutineScope,
    doctor: SpeedDoctor,
    report: SpeedDoctor.Report,
    fixing: MutableState<String?>,
    message: MutableState<Pair<Boolean, String>?>,
    running: MutableState<Boolean>,
    reportState: MutableState<SpeedDoctor.Report?>,
) {
    JpCard(border = BorderStroke(1.dp, ObteLinColors.cyan.copy(alpha = 0.5f))) {
        Text(
            "Ouvrir toute la bande",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            "Retire en une fois les $fixable plafond(s) qui brident tout le réseau. " +
                "La vitesse de chaque client reste fixée par son forfait (jeton).",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        JpPrimaryButton(
            // "all" marks the full-band fix as the one in progress
            text = if (fixing.value == "all") "Application…" else "Libérer tout le débit",
            onClick = {
                if (fixing.value == null) {
                    fixing.value = "all"
                    scope.launch {
                        val (ok, fails) = doctor.openFullBand(report)
                        // The pair's first value is true only when nothing failed; for example ok
                        // = 3 with fails ["a", "b"] gives false and "3 appliquée(s), 2 échec(s) :
                        // a · b".
                        message.value = fails.isEmpty() to
                            if (fails.isEmpty()) "$ok correction(s) appliquée(s) : toute la bande est ouverte."
                            else "$ok appliquée(s), ${fails.size} échec(s) : ${fails.joinToString(" · ")}"
                        // Fixing is cleared before the rerun so the button returns to its idle
                        // label.
                        fixing.value = null
                        runSpeedDoctor(scope, running, message, doctor, reportState, refresh = true)
                    }
                }
            },
        )
    }
}
