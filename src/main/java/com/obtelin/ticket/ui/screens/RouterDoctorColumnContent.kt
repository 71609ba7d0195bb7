/*
 * Renders the router repair progress inside a parent Column from three observed states: the step
 * list, a repairing flag and an optional final report. Finished steps drive a progress bar, each
 * step becomes a glyph row with title and optional detail, and a coloured verification summary
 * follows once a report exists. Reading each state's value here makes the block recompose when the
 * caller replaces it.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.shape.CircleShape

import com.obtelin.ticket.data.doctor.FixState
import com.obtelin.ticket.data.doctor.FixStep
import com.obtelin.ticket.data.doctor.Health
import com.obtelin.ticket.data.doctor.RepairReport
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors

/**
 * La colonne live des étapes + barre de progression + résumé de vérification.
 */
@Composable
fun ColumnScope.RouterDoctorColumnContent(
    steps: MutableState<List<FixStep>>,
    repairing: MutableState<Boolean>,
    report: MutableState<RepairReport?>,
) {
    val shownSteps = steps.value
    // Failed and skipped steps count as finished, just like done ones; with 5 steps (2 DONE, 1
    // FAILED, 1 RUNNING, 1 PENDING) this gives 3, so the bar shows 0.6.
    val done = shownSteps.count { it.state != FixState.PENDING && it.state != FixState.RUNNING }
    // Only the heading depends on this flag; steps and report render the same either way.
    val isRepairing = repairing.value
    Text(
        if (isRepairing) Strings.tr("Réparation ciblée…", "Targeted repair…") else Strings.tr("Dernière réparation", "Last repair"),
        fontWeight = FontWeight.Bold,
    )
    LinearProgressIndicator(
        progress = { done.toFloat() / steps.value.size },
        modifier = Modifier
            .fillMaxWidth()
            .clip(CircleShape),
    )
    shownSteps.forEach { s ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // As an expression this when must cover every FixState, so a new state needs its own
            // glyph and colour here.
            val (glyph, color) = when (s.state) {
                FixState.DONE -> "✓" to ObteLinColors.success
                FixState.FAILED -> "✕" to ObteLinColors.error
                FixState.RUNNING -> "…" to ObteLinColors.cyan
                FixState.PENDING -> "○" to ObteLinColors.cyan
                FixState.SKIPPED -> "–" to ObteLinColors.cyan
            }
            // The fixed 22dp width keeps titles aligned whatever glyph is shown.
            Text(
                glyph,
                color = color,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.width(22.dp),
            )
            Column {
                Text(s.title, fontSize = 13.sp)
                // A blank detail adds no gray line, so short steps stay one line tall.
                if (s.detail.isNotBlank()) {
                    Text(s.detail, fontSize = 11.sp, color = Color.Gray)
                }
            }
        }
    }
    val rep = report.value
    if (rep != null) {
        // With 3 healed and none remaining this reads "Verified: 3 item(s) healed · all good";
        // with 2 remaining it ends "· 2 left".
        val summary = buildString {
            append(
                Strings.tr(
                    "Vérifié : ${rep.healed.size} point(s) guéri(s)",
                    "Verified: ${rep.healed.size} item(s) healed",
                )
            )
            if (rep.remaining.isEmpty()) append(Strings.tr(" · tout fonctionne", " · all good"))
            else append(" · ${rep.remaining.size} ").apply {
                append(Strings.tr("restant(s)", "left"))
            }
        }
        // Amber appears only if a remaining item is BAD; remaining items of any other health still
        // show green.
        val color = when {
            rep.remaining.any { it.health == Health.BAD } -> ObteLinColors.amber
            else -> ObteLinColors.success
        }
        Text(summary, color = color, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
    }
}
