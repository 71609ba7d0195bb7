/*
 * Renders one full-width message line whose background colour is chosen by ok. It keeps no state,
 * so each message needs its own instance.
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

internal class CapsmanStatusBadge(
    private val t: String,
    private val ok: Boolean,
) {
    // Result message tinted green on success, red on failure.
    @Composable
    fun LazyItemScope.Content() {
        Text(
            t,
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(if (ok) ObteLinColors.success.copy(alpha = 0.14f) else ObteLinColors.error.copy(alpha = 0.14f))
                .padding(12.dp),
        )
    }
}
