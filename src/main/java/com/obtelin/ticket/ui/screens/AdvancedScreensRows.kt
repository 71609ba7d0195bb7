/*
 * Rows of AdvancedScreens: one interface of the traffic monitor (current rates and peaks), and one
 * hotspot user of the vouchers list with a delete button that reloads the users of the selected
 * profile.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun TrafficRateRow(row: IfaceRate) {
    JpCard {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(row.name, fontWeight = FontWeight.SemiBold)
                Text(row.type, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            StatusDot(if (row.running) ObteLinColors.success else ObteLinColors.error)
        }
        Text("↓ ${formatBytes(row.rx)}/s   ↑ ${formatBytes(row.tx)}/s", color = ObteLinColors.cyan)
        Text("Pic ↓ ${formatBytes(row.rxPeak)}/s   ↑ ${formatBytes(row.txPeak)}/s", style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
internal fun VoucherRow(
    user: Map<String, String>,
    scope: CoroutineScope,
    repository: RouterRepository,
    selected: MutableState<String>,
    users: MutableState<List<Map<String, String>>>,
) {
    JpCard {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(user["name"].orEmpty(), fontWeight = FontWeight.Bold)
                Text(
                    "${user["uptime"].orEmpty()}  •  ${user["comment"].orEmpty()}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Removes the user, then reads the users of the selected profile again.
            TextButton(onClick = {
                scope.launch {
                    repository.removeRow("/ip/hotspot/user", user[".id"].orEmpty())
                    repository.listTable("/ip/hotspot/user", mapOf("profile" to selected.value)).onSuccess { users.value = it }
                }
            }) { Text(Strings.delete, color = MaterialTheme.colorScheme.error) }
        }
    }
}
