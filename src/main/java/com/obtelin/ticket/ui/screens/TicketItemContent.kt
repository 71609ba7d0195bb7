/*
 * Draws one ticket row of a lazy list: it picks the ticket at the given index and wraps
 * TicketCardContent in a card. The selection set, the cutting flag and the message states are
 * passed through unchanged. The card content therefore reads and updates state shared by all rows.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import com.obtelin.ticket.domain.model.Ticket
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.theme.ObteLinSpacing

class TicketItemContent(
    private val items: List<Ticket>,
    private val selected: MutableState<Set<String>>,
    private val cutting: MutableState<Boolean>,
    private val messageOk: MutableState<Boolean>,
    private val message: MutableState<String?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        // index comes from the lazy list and must lie within items, or the lookup throws.
        val ticket = items[index]
        JpCard(contentPadding = ObteLinSpacing.sm, content = TicketCardContent(ticket, selected, cutting, messageOk, message))
    }
}

/**
 * The selection card of one ticket: a check box, locked while a print job runs like every other
 * selection change, beside the ticket's login and its plan and comment.
 */
internal fun TicketCardContent(
    ticket: Ticket,
    selected: MutableState<Set<String>>,
    cutting: MutableState<Boolean>,
    messageOk: MutableState<Boolean>,
    message: MutableState<String?>,
): @Composable ColumnScope.() -> Unit = {
    Row(horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(
            checked = ticket.id in selected.value,
            onCheckedChange = TicketToggle(ticket, cutting, selected, messageOk, message),
            enabled = !cutting.value,
        )
        Column {
            Text(ticket.username, fontWeight = FontWeight.SemiBold)
            Text(
                listOf(ticket.planName, ticket.comment).filter { it.isNotBlank() }.joinToString(" • "),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
