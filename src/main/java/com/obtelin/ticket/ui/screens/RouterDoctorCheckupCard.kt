/*
 * Draws the router checkup summary inside a column: a health gauge beside the headline and the
 * list of root problems, then a button that starts automatic repair and another that shares a text
 * report. The repair state lives in the MutableState refs passed in, which are handed on to
 * repairRouter. This card reads only repairing, scanning and reportRef.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obtelin.ticket.data.doctor.Checkup
import com.obtelin.ticket.data.doctor.Finding
import com.obtelin.ticket.data.doctor.FixStep
import com.obtelin.ticket.data.doctor.RepairReport
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.platform.ShareHelper
import com.obtelin.ticket.ui.components.JpGauge
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.CheckupCard(
    check: Checkup, auto: List<Finding>, repairing: Boolean, scanning: Boolean,
    scope: CoroutineScope, repo: RouterRepository,
    checkRef: MutableState<Checkup?>, reportRef: MutableState<RepairReport?>,
    stepsRef: MutableState<List<FixStep>>, pickedRef: MutableState<Set<String>>,
    err: MutableState<String?>, share: ShareHelper, repairingRef: MutableState<Boolean>,
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        // The 0–100 score is scaled to the gauge's fraction, so a score of 72 fills 0.72 of the
        // gauge and shows "72" in the centre.
        JpGauge(
            value = check.score / 100f,
            label = Strings.tr("santé", "health"),
            centerText = "${check.score}",
            // Green when healthy, amber when degraded, red otherwise
            color = when {
                // Both bounds are inclusive: 85 is green, 84 and 55 are amber, and 54 is red.
                check.score >= 85 -> ObteLinColors.success
                check.score >= 55 -> ObteLinColors.amber
                else -> ObteLinColors.error
            },
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(check.headline, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // Only problems with no causedBy are listed, so a problem traced to another one is
            // left out. An empty result hides the whole line.
            val unresolved = check.problems.filter { it.causedBy == null }
            if (unresolved.isNotEmpty()) {
                Text(
                    Strings.tr("À traiter : ", "To fix: ") + unresolved.joinToString(" · ") { it.title },
                    fontSize = 12.sp,
                )
            }
        }
    }

    // Order matters: repairing is tested first, so the progress text wins even while automatic
    // findings remain. Otherwise the label shows auto.size as the count.
    val label = when {
        repairing -> Strings.tr("Réparation en cours…", "Repairing…")
        auto.isNotEmpty() -> Strings.tr("🩺 Réparer seulement ce qui ne va pas (${auto.size})",
            "🩺 Repair only what's wrong (${auto.size})")
        else -> Strings.tr("Rien à réparer automatiquement", "Nothing to auto-repair")
    }
    // The button is disabled while a repair or scan runs, or when nothing can be auto-repaired, so
    // it cannot call repairRouter again mid-run.
    JpPrimaryButton(
        text = label,
        onClick = { repair(scope, checkRef, repairingRef, reportRef, repo, stepsRef, pickedRef, err, null) },
        enabled = !repairing && !scanning && auto.isNotEmpty(),
    )
    // reportRef.value is read at click time, so the share passes whatever repair report is held
    // then, which may be null.
    OutlinedButton(
        onClick = { share.shareText(doctorReport(check, reportRef.value), Strings.tr("Diagnostic du routeur", "Router diagnosis")) },
        modifier = Modifier.fillMaxWidth(),
    ) { Text(Strings.tr("📤 Envoyer au technicien (WhatsApp…)", "📤 Send to the technician (WhatsApp…)")) }
}
