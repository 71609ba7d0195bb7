/*
 * Renders one speed-diagnosis report as a card, with a bold title taken from the problem's label
 * and a smaller summary line beneath it, the title's colour picked from the problem type.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.obtelin.ticket.data.speed.SpeedDoctor
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.theme.ObteLinColors

@Composable
internal fun ReportCard(report: SpeedDoctor.Report) {
    JpCard {
        Text(report.problem.label, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium,
            color = when (report.problem) {
                SpeedDoctor.ProblemType.OK -> ObteLinColors.green
                // Only OK and SERVER_SIDE have their own colours; every other problem type falls
                // through to the danger colour.
                SpeedDoctor.ProblemType.SERVER_SIDE -> ObteLinColors.cyan
                else -> ObteLinColors.danger
            })
        Text(report.summary, color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall)
    }
}
