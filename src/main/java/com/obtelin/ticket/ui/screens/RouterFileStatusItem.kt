/*
 * Draws one full-width status line whose rounded background is tinted with the theme success or
 * error colour, chosen by the ok flag.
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

internal class RouterFileStatusItem(private val text: String, private val ok: Boolean) {
    @Composable
    operator fun invoke(listScope: LazyItemScope) {
        Text(
            text,
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background((if (ok) ObteLinColors.success else ObteLinColors.error).copy(alpha = 0.14f))
                .padding(12.dp)
        )
    }
}
