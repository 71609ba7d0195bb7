/*
 * Draws the voucher list header: a count of the visible vouchers and a button that selects or
 * clears all of them at once. The selection is a shared set of voucher names, so names outside the
 * visible list survive either action.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.obtelin.ticket.data.expiry.VoucherCheck
import com.obtelin.ticket.ui.i18n.Strings

internal class VoucherListHeader(
    private val visible: List<VoucherCheck>,
    private val selected: MutableState<Set<String>>,
    private val running: MutableState<Pair<Float, String>?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // True only if the list is not empty and every visible name is selected; for example,
        // visible a and b with {a} selected gives false.
        val allSelected = visible.isNotEmpty() && visible.all { it.name in selected.value }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(Strings.tr("${visible.size} jeton(s)", "${visible.size} voucher(s)"), modifier = Modifier.weight(1f), style = MaterialTheme.typography.labelLarge)
            // Only visible names are added or removed, and the button is disabled when the list is
            // empty or while running holds a value.
            TextButton(onClick = {
                val names = visible.map { it.name }
                selected.value = if (allSelected) selected.value - names.toSet() else selected.value + names
            }, enabled = visible.isNotEmpty() && running.value == null) {
                with(SelectAllLabel(allSelected = allSelected)) { Content() }
            }
        }
    }
}
