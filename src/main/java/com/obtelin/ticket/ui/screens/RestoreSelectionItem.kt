/*
 * Renders a list button that restores the archived vouchers whose ids are in the selection set.
 * Composition builds the label and enabled flag from the shared selection and running states, then
 * caches one click handler in the composer. The handler runs in a coroutine: it filters the
 * archive by the selected ids, reports progress through the running state, posts a result message,
 * clears the selection and bumps the revision counter.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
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
) : Function3<androidx.compose.foundation.lazy.LazyItemScope, Composer, Int, Unit> {
    override fun invoke(itemScope: LazyItemScope, `$composer`: Composer, changed: Int) {
        // Returns early, keeping the earlier output, when the composer is skipping and the change
        // flags match the skip pattern.
        if ((changed and 17) == 16 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) traceEventStart(-1562646569, changed, -1, "com.obtelin.ticket.ui.screens.VoucherCenterScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (VoucherCenterScreen.kt:323)")
        val lbl = Strings.tr("Restaurer la sélection (" + `VoucherCenterScreen$lambda$63`(archiveSelectedState).size + ")", "Restore selection (" + `VoucherCenterScreen$lambda$63`(archiveSelectedState).size + ")")
        // The button is enabled only while at least one id is selected and no run is in progress,
        // so a second restore cannot start until the running state is back to null.
        val ok = `VoucherCenterScreen$lambda$63`(archiveSelectedState).isNotEmpty() && `VoucherCenterScreen$lambda$51`(runningState) == null
        `$composer`.startReplaceGroup(-1224400529)
        // Any changed input forces a new handler, because the cached lambda captures these values.
        val it = `$composer`.changedInstance(scope) or `$composer`.changed(archiveState) or `$composer`.changed(archiveSelectedState) or `$composer`.changedInstance(bulk)
        var rememberedOnClick = `$composer`.rememberedValue()
        // Composer.Empty means nothing is cached yet, as on first composition.
        if (it || rememberedOnClick === androidx.compose.runtime.Composer.Companion.Empty) {
            val onClick: () -> Unit = {
                scope.launch {
                    // The archive and selection are read on click, not at composition, so current
                    // values are used; selected ids missing from the archive are dropped.
                    val list = `VoucherCenterScreen$lambda$60`(archiveState)
                        .filter { `VoucherCenterScreen$lambda$63`(archiveSelectedState).contains(it.id) }
                    // Progress starts at zero before the call, which disables the button at once.
                    `VoucherCenterScreen$lambda$52`(runningState, Pair(0f, Strings.tr("Restauration…", "Restoring…")))
                    // Each progress value p replaces the running pair and keeps the same label.
                    val result = bulk.restore(list) { p -> `VoucherCenterScreen$lambda$52`(runningState, Pair(p, Strings.tr("Restauration…", "Restoring…"))) }
                    `VoucherCenterScreen$lambda$52`(runningState, null)
                    // On success the count goes into the message, so 3 gives "3 voucher(s)
                    // restored."; on failure the exception's message is shown, which may be null.
                    `VoucherCenterScreen$lambda$55`(messageState, result.fold({ n -> Strings.tr("$n jeton(s) restauré(s).", "$n voucher(s) restored.") }, { e -> e.message }))
                    // The selection is emptied and the revision goes up by one, for example from 4
                    // to 5, whether or not the restore succeeded.
                    `VoucherCenterScreen$lambda$64`(archiveSelectedState, emptySet())
                    `VoucherCenterScreen$lambda$19`(revisionState, `VoucherCenterScreen$lambda$18`(revisionState) + 1)
                }
            }
            rememberedOnClick = onClick
            `$composer`.updateRememberedValue(rememberedOnClick)
        }
        @Suppress("UNCHECKED_CAST")
        val onClickAction = rememberedOnClick as () -> Unit
        `$composer`.endReplaceGroup()
        JpPrimaryButton(lbl, onClickAction, null, ok, false, `$composer`, 0, 20)
        if (isTraceInProgress()) traceEventEnd()
    }

}
