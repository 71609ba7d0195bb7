/*
 * Small building blocks for a Compose screen: a color for each check state, a byte-size formatter,
 * a tinted note box and a generic chip picker. The picker holds no state, so its caller owns the
 * selection.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obtelin.ticket.data.boost.CheckState
import com.obtelin.ticket.ui.theme.ObteLinColors

// ═══════════════════════════════════════════════════════════════
// MINIS
// ═══════════════════════════════════════════════════════════════

private fun sColor(state: CheckState) = when (state) {
    // The when has no else branch, so adding a CheckState value means adding its color here.
    CheckState.OK -> ObteLinColors.success
    CheckState.WARN -> ObteLinColors.amber
    CheckState.BAD -> ObteLinColors.error
    CheckState.INFO -> ObteLinColors.cyan
}

/** Formats a byte count as Go (one decimal), Mo or Ko. */
private fun human(bytes: Long): String = when {
    // Keeps one decimal by truncating: 1610612736 bytes times 10, divided by 2^30, gives 15, and
    // 15 / 10.0 prints 1.5 Go.
    bytes >= (1L shl 30) -> "${bytes * 10 / (1L shl 30) / 10.0} Go"
    // Integer division truncates, so 1.9 MiB shows as 1 Mo, and fewer than 1024 bytes show as 0
    // Ko.
    bytes >= (1L shl 20) -> "${bytes / (1L shl 20)} Mo"
    else -> "${bytes / (1L shl 10)} Ko"
}

/** Note/info box with a colored tint. */
@Composable
private fun Note(text: String, color: Color) {
    // Clip comes before background so the tint has rounded corners, and padding comes after it so
    // the padding sits inside the tint.
    Text(
        text, modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .background(color.copy(alpha = 0.13f)).padding(12.dp), fontSize = 13.sp
    )
}

/** A selectable FlowRow of choices. */
@Composable
private fun <T> Pick(
    options: List<T>, selected: (T) -> Boolean, label: (T) -> String,
    color: Color = ObteLinColors.magentaBright, onPick: (T) -> Unit
) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Each chip's checked state comes only from selected(o), so onPick must change what
        // selected reads, or the chip will not toggle.
        for (o in options) FilterChip(selected(o), { onPick(o) }, { Text(label(o)) },
            colors = FilterChipDefaults.filterChipColors(selectedContainerColor = color.copy(alpha = 0.25f)))
    }
}
