/*
 * Serves as the change callback for one voucher's checkbox, adding its name to the shared
 * selection set when checked and removing it otherwise.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.expiry.VoucherCheck

private class VoucherCheckToggle(
    private val check: VoucherCheck,
    private val selected: MutableState<Set<String>>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        selected.value = if (value) selected.value + check.name else selected.value - check.name
    }
}
