/*
 * Renders the voucher-printing screen's header as a lazy-list item, showing how many tickets are
 * selected out of all loaded tickets.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obtelin.ticket.domain.model.Ticket
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.i18n.Strings

@Composable
internal fun LazyItemScope.VoucherPrintHeaderItem(
    selected: MutableState<Set<String>>,
    tickets: MutableState<List<Ticket>>
) {
    // Both counts read the states' current values, so the subtitle updates whenever the selection
    // or ticket list changes.
    JpScreenHeader(
        title = Strings.printVouchers,
        subtitle = "${selected.value.size} ${Strings.selectedSuffix} / ${tickets.value.size} • Maximum 200"
    )
}
