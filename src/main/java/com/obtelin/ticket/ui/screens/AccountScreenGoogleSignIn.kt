/*
 * Signs in with Google in two steps: the provider turns the client ID held in state into an ID
 * token, then the cloud API exchanges that token, together with this device's ID, for a user and
 * subscription. Each outcome is written back into the Compose state holders passed in, so the
 * screen shows the message, email or verify mode that results.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.auth.GoogleAuthError
import com.obtelin.ticket.auth.GoogleAuthException
import com.obtelin.ticket.auth.GoogleAuthProvider
import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.data.cloud.CloudSyncService
import com.obtelin.ticket.data.cloud.CloudVerifyRequiredException
import com.obtelin.ticket.data.cloud.ObteLinApiClient
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.ui.i18n.Strings
import kotlinx.coroutines.CoroutineScope

internal suspend fun accountScreenGoogleSignIn(
    provider: GoogleAuthProvider,
    googleClientIdState: MutableState<String>,
    client: ObteLinApiClient,
    preferences: AppPreferences,
    session: CloudSession,
    scope: CoroutineScope,
    service: CloudSyncService,
    messageState: MutableState<String>,
    isErrorState: MutableState<Boolean>,
    lastBackupState: MutableState<Long>,
    emailState: MutableState<String>,
    verifyModeState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
) {
    val signIn = provider.signIn(googleClientIdState.value)
    signIn.onSuccess { idToken ->
        val deviceId = preferences.deviceId()
        // Reached only when the provider returned a token; a failure here is handled apart from
        // the provider failure further down.
        client.loginGoogle(idToken, deviceId)
            .onSuccess { auth ->
                session.setSession(auth.user, auth.subscription)
                // The session already holds the new user and subscription when afterLogin runs
                // with it.
                afterLogin(scope, client, session, service, preferences, messageState, isErrorState, lastBackupState)
            }
            .onFailure { e ->
                if (e is CloudVerifyRequiredException) {
                    // A blank email from the exception keeps what is already in state, so an empty
                    // value never wipes a typed address.
                    emailState.value = e.email.ifBlank { emailState.value }
                    verifyModeState.value = true
                    // Verification is not treated as an error: report gets no error flag here.
                    report(messageState, isErrorState, e.message)
                } else {
                    report(messageState, isErrorState, e.message ?: Strings.signInFailed, true)
                }
            }
    }.onFailure { e ->
        if ((e as? GoogleAuthException)?.error == GoogleAuthError.CANCELLED) {
            // silent cancel
            report(messageState, isErrorState, null)
        } else {
            // Falls back to the generic sign-in failure text when the exception has no message.
            report(messageState, isErrorState, e.message ?: Strings.signInFailed, true)
        }
    }
    // Runs after every branch, because both results are consumed with onSuccess and onFailure
    // rather than thrown.
    busyState.value = false
}
