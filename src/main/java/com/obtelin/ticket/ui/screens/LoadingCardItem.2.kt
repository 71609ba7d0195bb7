/*
 * Shows a loading card as a lazy list item, passing the current loading flag and a
 * reading-subscribers caption to JpLoadingCard.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import com.obtelin.ticket.ui.i18n.Strings

private class LoadingCardItem(
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
) {
    @androidx.compose.runtime.Composable
    operator fun LazyItemScope.invoke() {
        com.obtelin.ticket.ui.components.JpLoadingCard(loading.value, Strings.tr("Lecture des abonnés…", "Reading subscribers…"))
    }
}
