/*
 * Returns a composable lambda to be placed as a lazy-list item, so the caller decides where it
 * sits in the list. Connectivity comes from the LocalRouterOnline composition local, and onCreate
 * is handed to the button unchanged.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.navigation.LocalRouterOnline
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing

// Create button; when the router is offline it is disabled and a read-only hint is shown below it.
@Composable
internal fun TicketListHeaderItem(onCreate: () -> Unit): @Composable LazyItemScope.() -> Unit =
    @Composable {
        val online = LocalRouterOnline.current
        // The button gets the same online flag as the hint check below, so the disabled button and
        // the hint always appear together.
        JpPrimaryButton(Strings.newTickets, onCreate, online = online)
        if (!online) {
            Text(
                Strings.readOnlyHint,
                style = MaterialTheme.typography.bodySmall,
                color = ObteLinColors.textMuted,
                modifier = Modifier.padding(top = ObteLinSpacing.xs),
            )
        }
    }
