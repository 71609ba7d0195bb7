/*
 * Polls the status of a pending top-up payment and, once the server reports it accepted, clears
 * the pending transaction and payment link, reloads the ticket quota and posts a success message.
 * Every result goes into the Compose states the caller passes in.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.cloud.ObteLinApiClient
import com.obtelin.ticket.data.cloud.VpsTicketQuota
import com.obtelin.ticket.data.repository.RouterRepository

/** État du paiement de recharge en cours (null = aucun). */
private fun readTxn(txnState: MutableState<String?>): String? = txnState.value
private fun writeTxn(txnState: MutableState<String?>, value: String?) { txnState.value = value }
private fun writePaymentUrl(paymentUrlState: MutableState<String?>, value: String?) { paymentUrlState.value = value }
private fun writeQuota(quotaState: MutableState<VpsTicketQuota?>, value: VpsTicketQuota?) { quotaState.value = value }
private fun writeMessage(messageState: MutableState<Pair<Boolean, String>?>, value: Pair<Boolean, String>) { messageState.value = value }

/** Vérifie l'état de la recharge en cours et rafraîchit le quota une fois le paiement accepté. */
internal suspend fun checkTopUpPayment(
    txnState: MutableState<String?>,
    api: ObteLinApiClient,
    repo: RouterRepository,
    paymentUrlState: MutableState<String?>,
    quotaState: MutableState<VpsTicketQuota?>,
    messageState: MutableState<Pair<Boolean, String>?>
) {
    // With nothing pending, no request is made. A failed status request also returns quietly and
    // leaves every state unchanged.
    val t = readTxn(txnState) ?: return
    val s = api.paymentStatus(t).getOrNull() ?: return
    if (s.status == "accepted") {
        writeTxn(txnState, null); writePaymentUrl(paymentUrlState, null)
        // A failed quota reload stores null, not the previous quota.
        writeQuota(quotaState, repo.ticketQuota().getOrNull())
        writeMessage(messageState, true to "Recharge réussie.")
    }
}
