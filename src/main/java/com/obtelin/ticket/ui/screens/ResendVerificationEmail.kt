/*
 * Asks the server to resend the verification mail to the trimmed email. It reports a confirmation
 * text on success, or the error message (falling back to a generic failure text) as an error, then
 * clears busyState.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.cloud.ObteLinApiClient
import com.obtelin.ticket.ui.i18n.Strings

/** Vuelve a enviar el correo de verificación a la dirección indicada. */
suspend fun resendVerificationEmail(
    client: ObteLinApiClient,
    emailState: MutableState<String>,
    messageState: MutableState<String>,
    isErrorState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
) {
    val email = emailState.value.trim()
    val resend = client.resendVerification(email)
    resend.onSuccess {
        report(messageState, isErrorState, Strings.verifyEmailSent)
    }
    resend.exceptionOrNull()?.let {
        report(messageState, isErrorState, it.message ?: Strings.verifyFailed, true)
    }
    busyState.value = false
}
