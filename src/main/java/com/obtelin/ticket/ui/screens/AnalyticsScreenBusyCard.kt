/*
 * Shows a French loading card, as one lazy-list item, while the report is being computed.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obtelin.ticket.ui.components.JpLoadingCard

@Suppress("unused", "MagicNumber", "DestructuringDeclarationWithTooManyEntries", "TooManyFunctions")
internal class AnalyticsScreenBusyCard(
    private val busyDelegate: MutableState<Boolean>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
    ) {
        // Reading busyDelegate.value during composition makes this item recompose whenever the
        // busy flag changes.
        JpLoadingCard(busyDelegate.value, "Calcul du rapport", "Lecture du journal de ventes et regroupement des résultats")
    }
}
