/*
 * Offers a transfer of the listed ids to an email with a note. On success it may write a notice,
 * paired with true, into the shared message state. The offer is then mapped to Unit, so callers
 * only learn success or failure, and a failure leaves the message untouched.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.i18n.Strings
import kotlin.Pair

internal suspend fun offerTransferAndNotify(
    repo: RouterRepository,
    ids: List<String>,
    email: String,
    note: String,
    message: MutableState<Pair<String, Boolean>?>
) = repo.offerTransfer(ids, email, note).onSuccess { offer ->
    // Only recipients that never opened the app get the waiting-period notice
    if (!offer.recipientKnown) {
        // Strings.tr picks the French or English text, both quoting the offer's expiresInDays; a
        // known recipient leaves any existing message in place.
        message.value = Strings.tr(
            "Proposition envoyée. Ce compte n'a encore jamais ouvert ObteLin Ticket : le transfert l'attendra ${offer.expiresInDays} jours.",
            "Offer sent. This account never opened ObteLin Ticket yet: it will wait ${offer.expiresInDays} days."
        ) to true
    }
}.map { Unit }
