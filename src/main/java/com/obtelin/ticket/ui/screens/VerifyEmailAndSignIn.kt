/*
 * Submits the trimmed email and code with the stored device id. On success it leaves verify mode,
 * stores the returned user and subscription in the session and hands the UI states to afterLogin.
 * On failure it reports the error message, or a fallback text, as an error, and busyState is
 * cleared either way.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.data.cloud.CloudSyncService
import com.obtelin.ticket.data.cloud.ObteLinApiClient
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.ui.i18n.Strings
import kotlinx.coroutines.CoroutineScope

/** Confirma el código de verificación y, si es correcto, inicia sesión automáticamente. */
suspend fun verifyEmailAndSignIn(
    client: ObteLinApiClient,
    prefs: AppPreferences,
    emailState: MutableState<String>,
    verifyCodeState: MutableState<String>,
    session: CloudSession,
    verifyModeState: MutableState<Boolean>,
    scope: CoroutineScope,
    sync: CloudSyncService,
    messageState: MutableState<String>,
    isErrorState: MutableState<Boolean>,
    lastBackupState: MutableState<Long>,
    busyState: MutableState<Boolean>,
) {
    val email = emailState.value.trim()
    // Both inputs are trimmed, so a pasted " 123456 " is sent as "123456".
    val code = verifyCodeState.value.trim()
    val verify = client.verifyEmail(email, code, prefs.deviceId())
    verify.onSuccess { auth ->
        verifyModeState.value = false
        session.setSession(auth.user, auth.subscription)
        afterLogin(scope, client, session, sync, prefs, messageState, isErrorState, lastBackupState)
    }
    // This is non-null only on failure, so it and onSuccess never both run.
    verify.exceptionOrNull()?.let {
        report(messageState, isErrorState, it.message ?: Strings.verifyFailed, true)
    }
    busyState.value = false
}
