/*
 * Draws a warning card on a light error tint, the error color at 12% alpha. Tapping anywhere on
 * the card calls onOpenExpiry.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.theme.ObteLinColors

internal class PlansScreenExpiryItem(private val onOpenExpiry: () -> Unit) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        // The clickable modifier goes on the card itself, so the whole card is the tap target.
        JpCard(
            modifier = Modifier.clickable { onOpenExpiry() },
            container = ObteLinColors.error.copy(alpha = 0.12f),
            content = {
                Icon(Icons.Default.Warning, contentDescription = null)
            }
        )
    }
}
