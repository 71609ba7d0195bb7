/*
 * The top card of the remote-access screen: the router's picture, a dot that pulses while the
 * tunnel is up, the state label, the remote endpoint and the last measured latency.
 */
package com.obtelin.ticket.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing

/**
 * Puts the router picture, at 56 dp, beside a column of state label, endpoint and optional
 * latency. One colour, chosen from state, tints both the dot and the label text.
 */
@Composable
fun RemoteTunnelHero(
    state: TunnelState,
    label: String,
    endpoint: String,
    latencyMs: Int?,
    boardName: String?,
    modifier: Modifier = Modifier,
) {
    // Each of the four listed states maps to one colour; for example, DOWN gives the error colour
    // and CHECKING the muted text colour. Because this when is used as a value and has no else
    // branch, it must cover every TunnelState value.
    val color = when (state) {
        TunnelState.UP -> ObteLinColors.success
        TunnelState.DOWN -> ObteLinColors.error
        TunnelState.NOT_CONFIGURED -> ObteLinColors.amber
        TunnelState.CHECKING -> ObteLinColors.textMuted
    }
    JpCard(modifier = modifier, color = ObteLinColors.surfaceElevated) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RouterModelImage(boardName, size = 56.dp)
            Column(verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.xxs)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // active is true only for UP, so for DOWN, NOT_CONFIGURED and CHECKING the dot
                    // gets the state colour but active = false.
                    JpPulseDot(active = state == TunnelState.UP, activeColor = color)
                    Text(label, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold, color = color)
                }
                Text(endpoint, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall, color = ObteLinColors.textSecondary)
                // A null latencyMs leaves this line out; otherwise a value such as 42 is shown as
                // "42 ms", with no rounding or unit change.
                latencyMs?.let {
                    Text("$it ms", style = MaterialTheme.typography.labelMedium, color = ObteLinColors.textMuted)
                }
            }
        }
    }
}
