/*
 * Returns the content of a card for one discovered router: a name row with an optional MNDP chip,
 * an optional brand and version line, a host line with the MAC added when known, and a wrapping
 * row of service chips.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.obtelin.ticket.data.routeros.DiscoveredRouter
import com.obtelin.ticket.ui.components.JpStatusChip
import com.obtelin.ticket.ui.components.JpStatusKind
import com.obtelin.ticket.ui.theme.ObteLinSpacing

/**
 * FlowRow needs the ExperimentalLayoutApi opt-in, and the ColumnScope receiver makes the caller's
 * column stack these children.
 */
@OptIn(ExperimentalLayoutApi::class)
internal fun routerCardLambda(router: DiscoveredRouter): @Composable ColumnScope.() -> Unit = {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // SpaceBetween puts the name at the start and any chip at the far end.
        Text(
            router.displayName,
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
        // Routers not found through MNDP show the name alone.
        if (router.viaMndp) {
            JpStatusChip("MNDP", kind = JpStatusKind.Completed)
        }
    }
    // Brand and RouterOS version, whichever are known
    val details = listOfNotNull(
        router.brand.takeIf { it.isNotBlank() },
        router.version.takeIf { it.isNotBlank() }?.let { "RouterOS $it" },
    ).joinToString("  \u2022  ")
    if (details.isNotBlank()) {
        // Shown only when at least one field is known: with only version V it reads "RouterOS V",
        // and with both fields the brand comes first, then a bullet.
        Text(
            details,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    Text(
        router.host + if (router.mac.isNotBlank()) "  \u2022  ${router.mac}" else "",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    FlowRow(
        modifier = Modifier.padding(top = ObteLinSpacing.xs),
        horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs),
    ) {
        // Each chip depends only on its own flag, so zero to three appear, with fixed labels,
        // wrapping onto new lines when space runs out.
        if (router.hasApi) {
            JpStatusChip("API 8728", kind = JpStatusKind.Active)
        }
        if (router.hasApiTls) {
            JpStatusChip("API-TLS 8729", kind = JpStatusKind.Active)
        }
        if (router.hasWinbox) {
            JpStatusChip("Winbox 8291", kind = JpStatusKind.Neutral)
        }
    }
}
