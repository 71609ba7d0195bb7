/*
 * Summarises how many routers have roaming enabled, inside a bordered card. The count alone picks
 * both the border colour and the headline, and an explanatory note about local and roaming codes
 * follows.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors

@Composable
private fun LazyItemScope.SummaryCardItem(enabled: Int) =
    JpCard(border = BorderStroke(1.dp, (if (enabled >= 2) ObteLinColors.success else ObteLinColors.amber).copy(alpha = 0.4f))) {
        Text(
            if (enabled >= 2) Strings.tr(
                "Roaming actif sur $enabled routeurs",
                "Roaming on $enabled routers",
            ) else Strings.tr(
                "Activez le roaming sur au moins 2 routeurs",
                "Enable roaming on 2+ routers",
            ),
            fontWeight = FontWeight.Bold,
        )
        // This note is shown whatever the count is, in a small muted style beneath the headline.
        Text(
            Strings.tr(
                "Les codes habituels de chaque routeur continuent de fonctionner. Les codes roaming, eux, marchent partout ; leur durée démarre à la première connexion.",
                "Local codes keep working; roaming codes work everywhere.",
            ),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
