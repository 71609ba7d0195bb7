/*
 * Renders one roaming session as a rounded card row: a status dot, then a text column with the
 * code and router name above a detail line. The instance holds the session list and is invoked
 * with an index, so the index must lie within items. Colors come from the Material theme, except
 * the dot of a live session.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.data.cloud.RoamingSession
import com.obtelin.ticket.ui.theme.ObteLinColors

/**
 * Lazy-list item content: the item's scope arrives as the first argument of invoke.
 */
internal class RoamingSessionItemContent(
    private val items: List<RoamingSession>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val session = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(MaterialTheme.colorScheme.surface)
                .padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Live sessions get the success color, and all others get the theme's outline color.
            val dotColor = if (session.live) ObteLinColors.success else MaterialTheme.colorScheme.outline
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .clip(CircleShape)
                    .background(dotColor)
            )
            // weight(1f) gives the column all the width left after the dot, so long text wraps
            // inside the card.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "${session.code} · ${session.routerName}",
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = listOf(
                        session.ip, session.mac, gb(session.bytes)
                    ).filter { it.isNotBlank() }
                        .joinToString(separator = " · "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
