/*
 * Row of AdvancedScreens' traffic monitor: one interface (current rates and peaks).
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.theme.ObteLinColors

/**
 * One card per interface. Its name and type are on the left, with a dot that is green while the
 * interface runs and red otherwise. Below are the current receive and send rates and their peaks,
 * each formatted with formatBytes and shown per second.
 */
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
        // ↓ is row.rx and ↑ is row.tx; the peak line uses rxPeak and txPeak the same way.
        Text("↓ ${formatBytes(row.rx)}/s   ↑ ${formatBytes(row.tx)}/s", color = ObteLinColors.cyan)
        Text("Pic ↓ ${formatBytes(row.rxPeak)}/s   ↑ ${formatBytes(row.txPeak)}/s", style = MaterialTheme.typography.bodySmall)
    }
}
