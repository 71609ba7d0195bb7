/*
 * Wraps the bulk-action panel in a full-width, elevated Surface so it can be shown inside an
 * AnimatedVisibility block, which is why invoke is an extension on AnimatedVisibilityScope.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.data.repository.BulkAction

internal class VoucherCenterAnimatedContent(
    private val selected: androidx.compose.runtime.MutableState<Set<String>>,
    private val running: androidx.compose.runtime.MutableState<Pair<Float, String>?>,
    private val confirm: androidx.compose.runtime.MutableState<BulkAction?>,
) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        Surface(
            modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 6.dp,
            shadowElevation = 12.dp,
        ) {
            // The same three state holders are passed through unchanged, so the panel and its
            // caller share one selection, progress and confirm state.
            VoucherCenterSurfaceContent(selected, running, confirm)()
        }
    }
}
