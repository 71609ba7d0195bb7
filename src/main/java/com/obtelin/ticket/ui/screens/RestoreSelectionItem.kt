/*
 * Renders a list button that restores the archived vouchers whose ids are in the selection set.
 * Composition builds the label and enabled flag from the shared selection and running states, then
 * remembers one click handler. The handler runs in a coroutine: it filters the archive by the
 * selected ids, reports progress through the running state, posts a result message, clears the
 * selection and bumps the revision counter.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.obtelin.ticket.data.repository.ArchivedVoucher
import com.obtelin.ticket.data.repository.VoucherBulkService
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.i18n.Strings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// List item with the button that restores the selected archived vouchers.
class RestoreSelectionItem(
    private val scope: CoroutineScope,
    private val archiveState: MutableState<List<ArchivedVoucher>>,
    private val archiveSelectedState: MutableState<Set<String>>,
    private val bulk: VoucherBulkService,
    private val runningState: MutableState<Pair<Float, String>?>,
    private val messageState: MutableState<String?>,
    private val revisionState: MutableState<Int>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        val lbl = Strings.tr("Restaurer la sélection (" + archiveSelectedState.value.size + ")", "Restore selection (" + archiveSelectedState.value.size + ")")
        // The button is enabled only while at least one id is selected and no run is in progress,
        // so a second restore cannot start until the running state is back to null.
        val ok = archiveSelectedState.value.isNotEmpty() && runningState.value == null
        // Any changed input forces a new handler, because the remembered lambda captures these values.
        val onClickAction = remember(scope, archiveState, archiveSelectedState, bulk) {
            {
                scope.launch {
                    // The archive and selection are read on click, not at composition, so current
                    // values are used; selected ids missing from the archive are dropped.
                    val list = archiveState.value
                        .filter { archiveSelectedState.value.contains(it.id) }
                    // Progress starts at zero before the call, which disables the button at once.
                    runningState.value = Pair(0f, Strings.tr("Restauration…", "Restoring…"))
                    // Each progress value p replaces the running pair and keeps the same label.
                    val result = bulk.restore(list) { p -> runningState.value = Pair(p, Strings.tr("Restauration…", "Restoring…")) }
                    runningState.value = null
                    // On success the count goes into the message, so 3 gives "3 voucher(s)
                    // restored."; on failure the exception's message is shown, which may be null.
                    messageState.value = result.fold({ n -> Strings.tr("$n jeton(s) restauré(s).", "$n voucher(s) restored.") }, { e -> e.message })
                    // The selection is emptied and the revision goes up by one, for example from 4
                    // to 5, whether or not the restore succeeded.
                    archiveSelectedState.value = emptySet()
                    revisionState.value = revisionState.value + 1
                }
                Unit
            }
        }
        JpPrimaryButton(lbl, onClickAction, enabled = ok)
    }

}
