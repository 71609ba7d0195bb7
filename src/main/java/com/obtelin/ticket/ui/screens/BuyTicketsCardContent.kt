/*
 * Draws the body of the monthly ticket quota card inside the caller's column: a used/limit header
 * and bar tinted with the caller's tone, a remaining-balance or exhausted message, an over-balance
 * warning, a purchased-credits note and a buy button. The caller supplies ratio, tone and left
 * already computed, and step and count are only read here, never written.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.data.cloud.VpsTicketQuota

/**
 * Contenu de la carte quota : consommation du mois, solde restant, tickets
 * achetés et proposition d'achat quand le quota approche de sa limite.
 */
@Composable
internal fun ColumnScope.BuyTicketsCardContent(
    ratio: Float,
    tone: Color,
    left: Int,
    quota: VpsTicketQuota,
    onBuyTickets: () -> Unit,
    step: MutableState<Int>,
    count: MutableState<String>,
) {
    // Jauge de consommation du mois, dans la couleur d'alerte fournie.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            "Tickets ce mois",
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.weight(1f),
        )
        Text(
            "${quota.used} / ${quota.limit}",
            color = tone,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleSmall,
        )
    }
    // The bar shows the caller's ratio, not a value derived from quota.used and quota.limit, so it
    // matches the numbers above only if the caller computed them consistently.
    LinearProgressIndicator(
        progress = { ratio },
        modifier = Modifier
            .fillMaxWidth()
            .height(8.dp),
        color = tone,
    )

    // When left is 0 the exhausted message is shown instead. Otherwise the first ten characters of
    // resetsAt are read as YYYY-MM-DD, split on '-' and reversed to print DD/MM/YYYY.
    Text(
        text = if (left == 0) {
            "Tickets du mois épuisés. Renouvelez ou passez à une " +
                "formule supérieure pour en créer d'autres."
        } else {
            // Date de renouvellement affichée au format jj/mm/aaaa.
            "Il vous reste $left ticket(s) jusqu'au " +
                "${quota.resetsAt.take(10).split('-')
                    .reversed()
                    .joinToString("/")}."
        },
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )

    if (step.value == 2) {
        // Empty or non-numeric input counts as 0, which hides the warning until a valid number
        // above left is typed; with left at 20, typing 25 shows it.
        val wanted =
            count.value.toIntOrNull() ?: 0
        if (wanted > left) {
            // Avertit quand le lot demandé dépasse le solde restant.
            Text(
                "Ce lot dépasse votre solde : réduisez à $left " +
                    "ticket(s) au plus.",
                color = tone,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    if (quota.credits > 0) {
        Text(
            "Dont ${quota.credits} ticket(s) achetés, sans date limite.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    // Either condition is enough. Ratio 0.75 with 200 left shows the button, and so does ratio 0.5
    // with 49 left. Ratio 0.5 with exactly 50 left does not.
    if (ratio > 0.7f || left < 50) {
        // Propose l'achat quand le quota est presque consommé ou le solde bas.
        TextButton(onClick = onBuyTickets) { Text("Acheter des tickets") }
    }
}
