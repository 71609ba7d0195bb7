/*
 * Fills one lazy-list item with a centred loader while tickets are loading, and otherwise with an
 * empty-state panel whose message depends on the ticket source.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.ui.components.JpEmptyState
import com.obtelin.ticket.ui.components.JpLoader
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinSpacing

import zenrolia.composeapp.generated.resources.Res
import zenrolia.composeapp.generated.resources.illus_cloud

@Composable
internal fun LazyItemScope.ticketListLoadingOrEmpty(loading: Boolean, source: String?) {
    if (loading) {
        Box(Modifier.fillMaxWidth().padding(top = ObteLinSpacing.xl), contentAlignment = Alignment.Center) {
            JpLoader(size = 88.dp)
        }
    } else {
        // Only the exact source "SOLD" picks the sold-tickets message; null or any other value
        // gives the generic no-tickets text.
        JpEmptyState(
            title = Strings.tickets,
            message = if (source == "SOLD") Strings.noSoldTickets else Strings.noTicketsYet,
            illustrationRes = Res.drawable.illus_cloud
        )
    }
}
