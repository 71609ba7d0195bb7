/*
 * The rows of ClientsScreen's three tabs: one observed session, one live connection and one hotspot
 * account (a tap on the account hands its name to onSelected).
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.obtelin.ticket.db.SessionObservation
import com.obtelin.ticket.domain.model.HotspotActiveUser
import com.obtelin.ticket.domain.model.HotspotUserInfo
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.i18n.Strings

@Composable
internal fun SessionObservationItem(session: SessionObservation) {
    JpCard {
        Text(session.username, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Text(
            "${session.address}  •  ${session.uptime}  •  ↓${formatBytes(session.bytesIn)} ↑${formatBytes(session.bytesOut)}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        // ended is 0 while the session is still seen on the router.
        if (session.ended > 0) Text(Strings.tr("Fin observée", "Observed end"), style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
internal fun HotspotActiveUserItem(user: HotspotActiveUser) {
    JpCard {
        Text(user.user, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Text(
            "${user.address}  •  ${user.macAddress}  •  ${user.uptime}  •  ↓${formatBytes(user.bytesIn)} ↑${formatBytes(user.bytesOut)}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
internal fun HotspotUserInfoItem(info: HotspotUserInfo, onSelected: (String) -> Unit) {
    JpCard(Modifier.clickable { onSelected(info.name) }) {
        Text(
            info.name + if (info.disabled) "  (${Strings.disable})" else "",
            color = if (info.disabled) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            "${Strings.plans}: ${info.profile}  •  ↓${formatBytes(info.bytesIn)} ↑${formatBytes(info.bytesOut)}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        if (info.comment.isNotBlank()) Text(info.comment, style = MaterialTheme.typography.bodyMedium)
    }
}
