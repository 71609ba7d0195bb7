/*
 * Renders one row of a lazy list of archived vouchers, chosen by index, and keeps a shared set of
 * selected voucher ids in sync with it. It is called with the item's scope and index from a lazy
 * list's item content. Every change assigns a new set to the MutableState instead of editing the
 * old one, so Compose sees the write and recomposes.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

import com.obtelin.ticket.data.repository.ArchivedVoucher

internal class VoucherCenterArchiveItem(
    private val items: List<ArchivedVoucher>,
    private val archiveSelected: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val item = this.items[index]
        val selected = this.archiveSelected
        // Clicking the row toggles the voucher in the archive selection.
        Row(Modifier.fillMaxWidth().clickable(onClick = ArchiveRowToggle(item, selected)), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The callback uses the new checked value rather than flipping the current one, so a
            // repeated true with "v1" already selected leaves the set unchanged.
            Checkbox(checked = selected.value.contains(item.id), onCheckedChange = ArchiveRowCheck(item, selected))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(item.username, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace)
                // Profile and reason share one line, e.g. "basic · expired".
                Text(item.profile + " · " + item.reason, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
