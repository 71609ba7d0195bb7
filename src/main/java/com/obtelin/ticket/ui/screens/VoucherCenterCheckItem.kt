/*
 * Renders one voucher check row of a lazy list by index, handing VoucherRow a flag for whether the
 * check's name is in the shared selection and a callback that adds or removes that name. Selection
 * is keyed by name, so checks sharing a name toggle together.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.expiry.VoucherCheck

internal class VoucherCenterCheckItem(
    private val items: List<VoucherCheck>,
    private val selected: MutableState<Set<String>>,
    private val running: MutableState<Pair<Float, String>?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val check = this.items[index]
        // Each change assigns a new set, so the state write triggers recomposition.
        val selected = this.selected
        // Rows can only be toggled while no run is in progress.
        VoucherRow(check, selected.value.contains(check.name), this.running.value == null, { checked -> selected.value = if (checked) selected.value + check.name else selected.value - check.name })
    }
}
