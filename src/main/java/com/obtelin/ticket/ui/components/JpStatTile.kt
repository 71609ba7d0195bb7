/*
 * Shows one statistic as a card with a large value centred over a small muted label. The accent
 * colours only the value. The container colour defaults to the current theme's surface, read at
 * composition time, so the tile follows light or dark theme unless a colour is passed in.
 */
package com.obtelin.ticket.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing

/**
 * Card with a centered value and its label below it:
 * - `<value>` (headline-sized, bold, cyan accent by default)
 * - `<label>` (small, muted)
 */
@Composable
fun JpStatTile(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    accent: Color = ObteLinColors.cyan,
    containerColor: Color = MaterialTheme.colorScheme.surface,
    // Other names callers use for accent.
    tint: Color? = null,
    color: Color? = null,
) {
    // The caller's modifier goes to the outer card, so size and placement apply to the whole tile,
    // while the inner column always fills the card's width.
    JpCard(modifier = modifier, containerColor = containerColor, padding = ObteLinSpacing.sm) {
        // Filling the width is what lets CenterHorizontally centre both texts across the card
        // rather than within their own widths.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.xxs),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The value comes first so it reads above its label, and TextAlign.Center keeps
            // wrapped values centred too.
            Text(
                value,
                style = MaterialTheme.typography.headlineSmall,
                color = tint ?: color ?: accent,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            // The label always uses the theme's onSurfaceVariant and ignores accent, which keeps
            // it muted beside the value.
            Text(
                label,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
    }
}
