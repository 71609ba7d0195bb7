/*
 * Shows the voucher health header and connects its repair button to a coroutine that runs the
 * repository repair. While the repair runs, its progress goes into running, and when it ends the
 * outcome goes into message and revision is bumped. All three states belong to the caller, and
 * running is non-null only while a repair is in progress.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import com.obtelin.ticket.data.expiry.VoucherHealthReport
import com.obtelin.ticket.data.repository.PlanRepository
import com.obtelin.ticket.ui.i18n.Strings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.VoucherCenterHealthItem(report: VoucherHealthReport, scope: CoroutineScope, repository: PlanRepository, onOpenExpiry: () -> Unit, running: MutableState<Pair<Float, String>?>, message: MutableState<String?>, revision: MutableState<Int>) {
    var runningValue by running
    var messageValue by message
    var revisionValue by revision
    val repair: () -> Unit = {
        scope.launch {
            runningValue = 0f to Strings.tr("Réparation en cours…", "Repairing…")
            // runCatching turns a thrown exception into a failure result, so the reset and the
            // message below still happen. Each progress callback swaps in a new pair with the
            // latest fraction and the same label.
            val outcome = runCatching { repository.repairVoucherHealth(report) { fraction -> runningValue = fraction to Strings.tr("Réparation en cours…", "Repairing…") } }
            runningValue = null
            // On failure, the exception's message is shown; if that message is null, the message
            // state is cleared.
            messageValue = outcome.fold(
                onSuccess = { Strings.tr("Réparé : ${it.expired} expiré(s) désactivé(s), ${it.dated} daté(s), ${it.normalized} date(s) corrigée(s), ${it.enginesInstalled} forfait(s) protégé(s).", "Repaired: ${it.expired} expired disabled, ${it.dated} dated, ${it.normalized} dates fixed, ${it.enginesInstalled} plans protected.") },
                onFailure = { it.message },
            )
            // The revision is bumped after both success and failure.
            revisionValue += 1
        }
    }
    HealthHeader(report, onRepair = repair, onOpenExpiry = onOpenExpiry)
}
