/*
 * The dashboard's sales card: revenue today, this week and this month, the latest sales, and a
 * warning with a shortcut when some plans have no price.
 */
package com.obtelin.ticket.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.obtelin.ticket.data.expiry.ActivityAssistant
import com.obtelin.ticket.data.repository.RecentSale
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing

/**
 * The card keeps no state of its own. Every figure and list comes in as a parameter, and both
 * callbacks only go to buttons, so the caller owns the data and the navigation. The one currency
 * string passed in is appended to every amount on the card, both the three totals and each recent
 * sale.
 */
@Composable
fun SalesPulseCard(
    today: Double,
    week: Double,
    month: Double,
    currency: String,
    recentSales: List<RecentSale>,
    plansWithoutPrice: List<String>,
    onOpenPlans: () -> Unit,
    onOpenReports: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only the outer card gets the caller's modifier. Every inner row and column starts from a
    // fresh Modifier, so a caller's size or padding does not leak into the layout inside.
    JpCard(modifier = modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the header take all the width the button leaves, which pushes the
            // Reports button to the trailing edge of the row.
            JpSectionHeader(Strings.tr("Ventes", "Sales"), modifier = Modifier.weight(1f))
            TextButton(onClick = onOpenReports) { Text(Strings.tr("Rapports", "Reports")) }
        }
        // Each of the three label-amount pairs becomes a column with weight 1f, so after the sm
        // gaps every period gets an equal third of the width. Adding a pair to the list adds a
        // column, and the widths are shared out again.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm)) {
            listOf(
                Strings.tr("Aujourd'hui", "Today") to today,
                Strings.tr("Semaine", "Week") to week,
                Strings.tr("Mois", "Month") to month,
            ).forEach { (label, amount) ->
                Column(modifier = Modifier.weight(1f)) {
                    // The amount goes through ActivityAssistant.formatAmount, then a space and the
                    // currency are appended. For example, a today value of 1500.0 with currency
                    // "XOF" shows formatAmount(1500.0) followed by " XOF".
                    Text(
                        "${ActivityAssistant.formatAmount(amount)} $currency",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        color = ObteLinColors.success,
                    )
                    Text(label, style = MaterialTheme.typography.labelMedium, color = ObteLinColors.textMuted)
                }
            }
        }
        // One row is drawn per sale, in the order given, with no sorting or cap here. The caller
        // decides how many sales appear, and an empty list draws no rows and no placeholder.
        recentSales.forEach { sale ->
            Row(modifier = Modifier.fillMaxWidth()) {
                // The user and plan text takes the remaining width and is cut to one line, so a
                // long name cannot push the amount off the row.
                Text(
                    "${sale.username} · ${sale.planName}",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall,
                    color = ObteLinColors.textSecondary,
                    maxLines = 1,
                )
                Text(
                    "${ActivityAssistant.formatAmount(sale.amount)} $currency",
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurface,
                )
            }
        }
        // The warning row appears only for a non-empty list. The names are joined with ", ", so
        // ["Day", "Week"] reads "Plans without a price: Day, Week" in English.
        if (plansWithoutPrice.isNotEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    Strings.tr("Forfaits sans prix : ", "Plans without a price: ") + plansWithoutPrice.joinToString(", "),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall,
                    color = ObteLinColors.amber,
                )
                TextButton(onClick = onOpenPlans) { Text(Strings.tr("Forfaits", "Plans")) }
            }
        }
    }
}
