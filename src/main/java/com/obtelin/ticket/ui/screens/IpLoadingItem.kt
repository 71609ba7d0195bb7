/*
 * Shows the bindings list's loading card as a lazy-list item, keeping it visible only while the
 * shared loading state is true.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.obtelin.ticket.ui.components.JpLoadingCard
import com.obtelin.ticket.ui.i18n.Strings

/** Élément « chargement » de la liste des liaisons. */
internal class IpLoadingItem(
    private val loading: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Reading loading.value here recomposes the item whenever that state changes.
        JpLoadingCard(
            visible = loading.value,
            label = Strings.tr("Lecture des liaisons…", "Reading bindings…"),
        )
    }
}
