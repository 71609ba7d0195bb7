/*
 * Starts buying a ticket pack in the currently selected currency. On success with a payment link,
 * the transaction id and the link are stored for the caller to open and check later. Otherwise a
 * failure message is posted.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.cloud.ObteLinApiClient
import com.obtelin.ticket.data.cloud.TicketPack

/**
 * Achat d'un pack de tickets dans la devise choisie.
 */
private fun readCurrency(currencyState: MutableState<String>): String = currencyState.value
private fun writeTxn(txnState: MutableState<String?>, value: String?) { txnState.value = value }
private fun writePaymentUrl(paymentUrlState: MutableState<String?>, value: String?) { paymentUrlState.value = value }
private fun writeMessage(messageState: MutableState<Pair<Boolean, String>?>, value: Pair<Boolean, String>) { messageState.value = value }
private fun writeBusy(busyState: MutableState<Boolean>, value: Boolean) { busyState.value = value }

internal suspend fun buyTicketPack(
    api: ObteLinApiClient,
    pack: TicketPack,
    currencyState: MutableState<String>,
    txnState: MutableState<String?>,
    paymentUrlState: MutableState<String?>,
    messageState: MutableState<Pair<Boolean, String>?>,
    busyState: MutableState<Boolean>
) {
    val ref = pack.id
    val currency = readCurrency(currencyState)
    // Both failure paths store false with a message. A blank server message falls back to a
    // default text.
    api.buyTickets(ref, currency).fold(
        onSuccess = { r ->
            if (r.paymentUrl.isNotBlank()) {
                writeTxn(txnState, r.transactionId)
                writePaymentUrl(paymentUrlState, r.paymentUrl)
            } else
                writeMessage(messageState, false to r.message.ifBlank { "Paiement en ligne indisponible." })
        },
        onFailure = {
            writeMessage(messageState, false to (it.message ?: "Échec"))
        }
    )
    // The busy flag is cleared on every path once the call returns. It is never raised here, so
    // the caller sets it.
    writeBusy(busyState, false)
}
