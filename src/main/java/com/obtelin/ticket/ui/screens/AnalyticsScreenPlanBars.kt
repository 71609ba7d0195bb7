/*
 * Draws per-plan sales as horizontal bars under a section header. At most ten bars are shown, with
 * a note when more plans exist.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.obtelin.ticket.data.report.PerformanceReport
import com.obtelin.ticket.domain.model.TrendPoint
import com.obtelin.ticket.ui.components.HorizontalBars
import com.obtelin.ticket.ui.components.JpSectionHeader

@Suppress("unused", "MagicNumber", "DestructuringDeclarationWithTooManyEntries", "TooManyFunctions")
internal class AnalyticsScreenPlanBars(
    private val report: PerformanceReport,
    private val currency: String,
) {
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        JpSectionHeader("Ventes par forfait")
        // take(10) keeps the first ten entries in the list's existing order. Each bar uses the
        // plan's label and amount, with the currency appended after a space.
        HorizontalBars(report.plans.take(10).map { entity -> TrendPoint(entity.label, entity.amount) }, suffix = " $currency")
        // With 12 plans the note appears and two plans are left out of the bars. With exactly 10,
        // all plans show and there is no note.
        if (report.plans.size > 10) {
            Text("Top 10 affiché • tous les forfaits figurent dans le PDF", style = MaterialTheme.typography.bodySmall)
        }
    }
}
