/*
 * Draws a single alert as a card with an error-tinted bell icon. Next to the icon is a column
 * holding the alert's display name, an optional address line and the formatted time. The address
 * line shows the IP when there is one and otherwise the MAC address.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.data.monitor.RouterAlert
import com.obtelin.ticket.ui.components.JpCard

@Composable
internal fun AlertCard(alert: RouterAlert) {
    JpCard {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has a null content description, so accessibility services treat it as
            // decoration.
            Icon(Icons.Filled.Notifications, contentDescription = null,
                tint = MaterialTheme.colorScheme.error)
            Spacer(Modifier.width(10.dp))
            Column {
                Text(alert.displayName(), style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold)
                // The IP takes priority over the MAC. When both are null the address line is left
                // out and the time sits right below the name.
                val who = alert.ip ?: alert.mac
                if (who != null) {
                    Text(who, style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // formatTime turns the epoch-millisecond timestamp into day.month and a 24-hour
                // clock time.
                Text(formatTime(alert.timestamp), style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
