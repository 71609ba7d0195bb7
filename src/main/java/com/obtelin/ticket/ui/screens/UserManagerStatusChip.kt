/*
 * Draws a full-width status message as a lazy list item, tinted green or red according to ok.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.ui.theme.ObteLinColors

private class UserManagerStatusChip(
    private val label: String,
    private val ok: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val color = if (ok) ObteLinColors.success else ObteLinColors.error
        Text(
            text = label,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(color.copy(alpha = 0.14f))
                .padding(12.dp)
        )
    }
}
