/*
 * Shows a loading card as a lazy-list item, driven by the shared loading state.
 */
package com.obtelin.ticket.ui.screens

// Loading card shown while the ports are being read.
internal class PortsLoadingItem(
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(item: androidx.compose.foundation.lazy.LazyItemScope) {
        // Reading loading.value here, rather than passing the state, recomposes this item whenever
        // loading changes.
        com.obtelin.ticket.ui.components.JpLoadingCard(
            visible = loading.value,
            label = com.obtelin.ticket.ui.i18n.Strings.tr("Lecture des ports…", "Reading ports…"),
        )
    }
}
