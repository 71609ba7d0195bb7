/*
 * Flips one archived voucher's membership in the shared selection: if its id is present, the set
 * is replaced by one without it; otherwise by one with it added.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.repository.ArchivedVoucher

// Toggles the selection of an archived voucher row.
class ArchiveRowToggle(
    private val voucher: ArchivedVoucher,
    private val archiveSelectedState: MutableState<Set<String>>
) : Function0<Unit> {
    override fun invoke() {
        // A new set is written each time rather than changing the old one in place.
        archiveSelectedState.value = if (voucher.id in archiveSelectedState.value) archiveSelectedState.value.minus(voucher.id) else archiveSelectedState.value.plus(voucher.id)
    }

}
