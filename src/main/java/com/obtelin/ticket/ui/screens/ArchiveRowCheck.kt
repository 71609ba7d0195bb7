/*
 * Sets one archived voucher's selection from a checkbox value: true adds its id to the shared set,
 * and false removes it.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.repository.ArchivedVoucher

// Adds or removes an archived voucher from the selection when its checkbox changes.
class ArchiveRowCheck(
    private val voucher: ArchivedVoucher,
    private val archiveSelectedState: MutableState<Set<String>>
) : Function1<Boolean, Unit> {
    override fun invoke(it: Boolean) {
        // Adding an id that is already present, or removing one that is absent, leaves the set's
        // contents unchanged.
        archiveSelectedState.value = if (it) archiveSelectedState.value.plus(voucher.id) else archiveSelectedState.value.minus(voucher.id)
    }
}
