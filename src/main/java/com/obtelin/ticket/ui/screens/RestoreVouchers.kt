/*
 * Restores archived vouchers for the checked items, publishing progress and a result message
 * through shared Compose state.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.expiry.VoucherCheck
import com.obtelin.ticket.data.repository.VoucherBulkService
import com.obtelin.ticket.ui.i18n.Strings

// Restores the archived vouchers whose username matches a checked item, one per username.
internal suspend fun restoreVouchers(
    items: List<VoucherCheck>,
    bulk: VoucherBulkService,
    running: MutableState<Pair<Float, String>?>,
    message: MutableState<String?>,
    undo: MutableState<(() -> Unit)?>,
    revision: MutableState<Int>,
) {
    val names = items.map { it.name }.toSet()
    // distinctBy keeps only the first archived entry per username, so a name archived twice is
    // restored once.
    val archived = bulk.archive().filter { it.username in names }
        .distinctBy { it.username }
    running.value = 0f to Strings.tr("Restauration…", "Restoring…")
    // The callback's fraction replaces the zero progress set above.
    val r = bulk.restore(archived) { f ->
        running.value = f to Strings.tr("Restauration…", "Restoring…")
    }
    running.value = null
    // Success shows the restored count; failure shows the exception message.
    message.value = r.fold(
        { Strings.tr("$it jeton(s) restauré(s).", "$it voucher(s) restored.") },
        { it.message },
    )
    undo.value = null
    // Incrementing revision gives observers a new value after the restore.
    revision.value++
}
