/*
 * Draws a full-width status text as a lazy list item, tinted with the Success or Error theme
 * colour depending on ok.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.ui.theme.ObteLinColors

private class StatusChipItem(
    private val text: String,
    private val ok: Boolean,
) {
    @androidx.compose.runtime.Composable
    operator fun LazyItemScope.invoke() {
        val modifier = Modifier.fillMaxWidth()
        val base = if (ok) ObteLinColors.Success else ObteLinColors.Error
        // Clipping comes before background so the 14%-alpha tint gets 12dp rounded corners.
        // Padding comes last so the inset stays inside the tint.
        Text(
            text,
            modifier = modifier.clip(androidx.compose.foundation.shape.RoundedCornerShape(12.dp)).background(base.copy(alpha = 0.14f)).padding(12.dp),
        )
    }
}
