/*
 * Shows a connection state as a small colored indicator: either a pill badge with an optional
 * short label, or an inline row with a longer sentence. Both composables map each ConnectionKind
 * to a string and a color, then draw a JpPulseDot marked active only for LAN and VPN. They hold no
 * state and rebuild everything from kind on each recomposition.
 */
package com.obtelin.ticket.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.domain.model.ConnectionKind
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors

private val previewColor = ObteLinColors.Cyan

@Composable
fun ConnectionPathBadge(
    kind: ConnectionKind,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    // This when has no else branch, so adding a ConnectionKind value stops compilation until a
    // label and color are chosen here and in ConnectionPathLine.
    val (label, color) = when (kind) {
        ConnectionKind.LAN -> Strings.PathLan to ObteLinColors.success
        ConnectionKind.VPN -> Strings.PathVpn to ObteLinColors.cyan
        ConnectionKind.OFFLINE -> Strings.Offline to ObteLinColors.error
        ConnectionKind.CHECKING -> Strings.CheckingStatus to ObteLinColors.textMuted
    }
    // RoundedCornerShape(50) is a percentage, so the corners are half the height and the badge
    // stays a pill at any width. The background is the state color at 14% alpha.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(color.copy(alpha = 0.14f))
            .padding(horizontal = if (compact) 8.dp else 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        JpPulseDot(
            active = kind == ConnectionKind.LAN || kind == ConnectionKind.VPN,
            size = 8.dp,
            color = color,
            glowColor = color.copy(alpha = 0.6f),
        )
        // In compact mode only the dot is drawn, so the state is shown by color alone.
        if (!compact) {
            Text(
                label,
                color = color,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

@Composable
fun ConnectionPathLine(
    kind: ConnectionKind,
    modifier: Modifier = Modifier,
) {
    // Uses the same color mapping as the badge but longer sentence strings.
    val (label, color) = when (kind) {
        ConnectionKind.LAN -> Strings.ConnectedViaLan to ObteLinColors.success
        ConnectionKind.VPN -> Strings.ConnectedViaVpn to ObteLinColors.cyan
        ConnectionKind.OFFLINE -> Strings.RouterOfflineShort to ObteLinColors.error
        ConnectionKind.CHECKING -> Strings.CheckingStatus to ObteLinColors.textMuted
    }
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Unlike the badge, the glow uses the full color, and there is no tinted background behind
        // the row.
        JpPulseDot(
            active = kind == ConnectionKind.LAN || kind == ConnectionKind.VPN,
            size = 9.dp,
            color = color,
            glowColor = color,
        )
        Text(
            label,
            color = color,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
