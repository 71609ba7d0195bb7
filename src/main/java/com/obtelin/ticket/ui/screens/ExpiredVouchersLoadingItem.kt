/*
 * Shows a loading card as one lazy-list row. Its visibility follows the scanning flag that it
 * shares with the header.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obtelin.ticket.ui.components.JpLoadingCard
import com.obtelin.ticket.ui.i18n.Strings

/** Bandeau « Lecture du routeur… » affiché pendant une analyse en cours. */
internal class ExpiredVouchersLoadingItem(
    private val scanning: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) = with(item) {
        // Reading scanning.value inside the composable subscribes it to the flag, so each change
        // of the flag recomposes the card.
        JpLoadingCard(
            visible = scanning.value,
            text = Strings.tr("Lecture du routeur…", "Reading router…"),
            Strings.tr("Journal du gardien et jetons en cours", ""),
        )
    }
}
