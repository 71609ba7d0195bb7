/*
 * Draws a rounded, uppercase status pill whose colours are picked by a JpStatusKind. Each kind
 * gives one foreground colour, and the background is that same colour at 18% opacity.
 */
package com.obtelin.ticket.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.ui.theme.ObteLinColors

/**
 * A pill UPPERCASE status chip with 18 % tinted background and
 * full-strength foreground, coloured by [kind].
 */
@Composable
fun JpStatusChip(
    label: String = "",
    modifier: Modifier = Modifier,
    kind: JpStatusKind = JpStatusKind.Active,
    // Other names callers use for label and kind.
    text: String? = null,
    status: JpStatusKind? = null,
) {
    // Each branch yields a foreground and background pair; for example, Error gives the error
    // colour as text over the error colour at alpha 0.18.
    val (fg, bg) =
        when (status ?: kind) {
            JpStatusKind.Active -> ObteLinColors.success to ObteLinColors.success.copy(alpha = 0.18f)
            JpStatusKind.Completed, JpStatusKind.Scheduled -> ObteLinColors.cyan to ObteLinColors.cyan.copy(alpha = 0.18f)
            // Warning uses a literal colour rather than a palette entry for both halves of the
            // pair.
            JpStatusKind.Warning -> Color(0xFFFFB020) to Color(0xFFFFB020).copy(alpha = 0.18f)
            // Neutral reads the theme's onSurfaceVariant, so unlike the other kinds it changes
            // with the colour scheme.
            JpStatusKind.Neutral, JpStatusKind.Idle ->
                MaterialTheme.colorScheme.onSurfaceVariant to
                    MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.18f)
            JpStatusKind.Error -> ObteLinColors.error to ObteLinColors.error.copy(alpha = 0.18f)
        }
    // Clipping comes before background so the tint stays inside the rounded corners, and padding
    // comes after so the padded area is tinted too.
    Text(
        text = (text ?: label).uppercase(),
        modifier =
            modifier
                .clip(RoundedCornerShape(8.dp))
                .background(bg)
                .padding(horizontal = 10.dp, vertical = 4.dp),
        color = fg,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.SemiBold,
    )
}
