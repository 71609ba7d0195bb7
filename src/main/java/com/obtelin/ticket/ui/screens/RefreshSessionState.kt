/*
 * Re-checks the stored session through me(). Success refreshes the session's user and subscription
 * and reports it verified, failure is reported as an error, and busyState is cleared at the end.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.cloud.CloudAuthException
import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.data.cloud.ObteLinApiClient
import com.obtelin.ticket.ui.i18n.Strings

/** Comprueba la sesión con el servidor; si ya no es válida, la borra. */
suspend fun refreshSessionState(
    client: ObteLinApiClient,
    session: CloudSession,
    messageState: MutableState<String>,
    isErrorState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
) {
    client.me()
        .onSuccess { auth ->
            session.setSession(auth.user, auth.subscription)
            report(messageState, isErrorState, Strings.sessionVerified)
        }
        .onFailure { f ->
            if (f is CloudAuthException) {
                session.clear()
                report(messageState, isErrorState, Strings.sessionExpired, true)
            } else {
                report(messageState, isErrorState, f.message ?: Strings.serverUnreachable, true)
            }
        }
    busyState.value = false
}
