/*
 * Renders one editable threshold row per profile name in a lazy list. The name fills the remaining
 * width, and a fixed 120×56dp single-line field shows the value stored for that name in
 * thresholds.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class UsageControlScreenItemThreshold(
	private val items: List<String>,
	private val thresholds: SnapshotStateMap<String, String>
) : Function2<LazyItemScope, Int, Unit> {
	@Composable
	override fun invoke(
		`$this$items`: LazyItemScope,
		idx: Int
	) {
		val p: String = this.items[idx]
		// A name with no entry in thresholds shows an empty field. Edits go to a
		// UsageControlScreenThresholdChange built from the shared map and this row's name. It is
		// remembered with p as its key, so each row keeps its own handler across recompositions.
		Row(modifier = Modifier
			.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start, content = {
			Text(text = p, modifier = Modifier
				.weight(1f), fontWeight = FontWeight.Companion.SemiBold)
			OutlinedTextField(value = this.thresholds[p] ?: "", onValueChange = remember(p) { UsageControlScreenThresholdChange(thresholds, p) }, modifier = Modifier
				.size(width = 120.dp, height = 56.dp), placeholder = ThresholdPlaceholder, suffix = ThresholdSuffix, singleLine = true)
		})
	}
}
