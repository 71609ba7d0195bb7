/*
 * Renders the muted placeholder text shown when the ticket list is empty.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing

internal class EmptyTicketsItem(
    private val loading: MutableState<Boolean>,
) {
    /**
     * loading.value is read during composition, so the text switches from the loading message to
     * Strings.noTicketsYet when loading becomes false, without rebuilding the item.
     */
    val content: @Composable (LazyItemScope.() -> Unit) = {
        Text(
            text = if (loading.value) "Chargement des tickets…" else Strings.noTicketsYet,
            modifier = Modifier.padding(top = ObteLinSpacing.xs),
            color = ObteLinColors.textMuted,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
