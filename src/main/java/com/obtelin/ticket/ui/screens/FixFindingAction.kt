/*
 * Renders a card for one diagnosis finding, showing its label and detail, with a fix button only
 * when the finding's status is FIXABLE. A click stores the finding's id in fixing, so this button
 * reads "Correction…" while the coroutine awaits doctor.fix. The Result then sets a success or
 * failure message. After that, fixing is cleared and the diagnosis is rerun with refresh set to
 * false.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.obtelin.ticket.data.speed.SpeedDoctor
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpPrimaryButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun FindingCard(
    finding: SpeedDoctor.Finding,
    scope: CoroutineScope,
    fixing: MutableState<String?>,
    doctor: SpeedDoctor,
    report: SpeedDoctor.Report,
    label: String,
    message: MutableState<Pair<Boolean, String>?>,
    running: MutableState<Boolean>,
    reportState: MutableState<SpeedDoctor.Report?>,
) {
    JpCard {
        Text(label, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Text(finding.detail, color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall)
        if (finding.status == SpeedDoctor.Status.FIXABLE) {
            JpPrimaryButton(
                text = if (fixing.value == finding.id) "Correction…" else "Corriger",
                onClick = {
                    fixing.value = finding.id
                    scope.launch {
                        val r = doctor.fix(finding, report)
                        if (r.isSuccess) message.value = true to "Correction appliquée : $label."
                        // On failure the exception's message is shown, or "Échec" when it has
                        // none; the Result is either success or failure, so only one of these two
                        // lines sets the message.
                        r.exceptionOrNull()?.let { message.value = false to (it.message ?: "Échec") }
                        fixing.value = null
                        // This card passes refresh = false where the full-band card passes true;
                        // what the flag changes is decided inside runSpeedDoctor.
                        runSpeedDoctor(scope, running, message, doctor, reportState, refresh = false)
                    }
                },
            )
        }
    }
}
