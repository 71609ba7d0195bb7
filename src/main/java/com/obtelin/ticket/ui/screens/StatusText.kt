/*
 * Renders a status message as a full-width rounded panel tinted with the success or error color,
 * depending on ok.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.ui.theme.ObteLinColors

@Composable
fun StatusText(
    text: String,
    ok: Boolean,
) {
    // Clip comes before background so the tint fills only the 12dp rounded shape, and padding
    // comes last so the text sits inset inside the tinted area; alpha 0.14 keeps it faint behind
    // the text.
    Text(
        text, Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .background((if (ok) ObteLinColors.success else ObteLinColors.error).copy(alpha = 0.14f))
            .padding(12.dp)
    )
}
