/*
 * Shows one card per IP binding rule type, giving how many rows carry that type, and lets a tap
 * toggle a shared type filter. The caller owns both states: this code reads rows and writes only
 * filter, storing a type's ros value, or null for no filter.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.data.hotspot.IpBindingRules
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.theme.ObteLinSpacing

@Composable
fun RuleTypeRow(
    filter: MutableState<String?>,
    rows: MutableState<List<Map<String, String>>>,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm),
        verticalAlignment = Alignment.Top
    ) {
        // Cards follow the declaration order of Type.entries, and weight(1f) splits the row width
        // evenly among them.
        IpBindingRules.Type.entries.forEach { t ->
            JpCard(
                // Tapping the already selected type clears the filter.
                modifier = Modifier.weight(1f)
                    .clickable { filter.value = if (filter.value == t.ros) null else t.ros },
                cornerRadius = 12.dp
            ) {
                // Counts over all rows, not the filtered ones, so totals stay fixed while a filter
                // is active; a row without a "type" key matches no card. Example: three rows, two
                // carrying one type's ros value, show 2 on that type's card.
                val count = rows.value.count { it["type"] == t.ros }
                Text(count.toString(), color = t.typeColor(), fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall)
                Text(t.label, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}
