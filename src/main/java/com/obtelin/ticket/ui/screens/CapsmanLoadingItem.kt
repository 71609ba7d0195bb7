/*
 * Shows a loading card in the hub list from the shared loading flag's current value and a caption.
 * Reading the flag here recomposes the card when it changes.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obtelin.ticket.ui.components.JpLoadingCard
import com.obtelin.ticket.ui.i18n.Strings

internal class CapsmanLoadingItem(
    private val loading: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        JpLoadingCard(
            loading.value,
            Strings.tr("Lecture de CAPsMAN…", "Reading CAPsMAN…")
        )
    }
}
