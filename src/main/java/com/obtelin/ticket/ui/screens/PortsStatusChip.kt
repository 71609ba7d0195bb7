/*
 * Renders a full-width status message as a lazy-list item, on a rounded background tinted by ok.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

// Status message tinted with the success or error color.
internal class PortsStatusChip(
    private val t: String,
    private val ok: Boolean,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(item: androidx.compose.foundation.lazy.LazyItemScope) {
        // Alpha 0.14 turns the success or error color into a faint wash behind the text.
        val tint = (if (ok) com.obtelin.ticket.ui.theme.ObteLinColors.success else com.obtelin.ticket.ui.theme.ObteLinColors.error).copy(alpha = 0.14f)
        // Modifier order matters: clip before background rounds the tint, and padding after
        // background keeps the 12 dp inside the tinted area.
        androidx.compose.material3.Text(
            text = t,
            modifier = Modifier.fillMaxWidth()
                .clip(androidx.compose.foundation.shape.RoundedCornerShape(12.dp))
                .background(tint)
                .padding(12.dp),
        )
    }
}
