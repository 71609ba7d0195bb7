/*
 * Holds the confirm button of the sign-out dialog. It closes the dialog, then runs the sign-out
 * steps in order in a coroutine.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.data.cloud.CloudSyncService
import com.obtelin.ticket.data.cloud.ObteLinApiClient
import com.obtelin.ticket.ui.i18n.Strings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** TextButton de confirmation de la déconnexion : ferme la confirmation puis déconnecte le compte. */
@Composable
internal fun SignOutTextButton(
    scope: CoroutineScope,
    sync: CloudSyncService,
    api: ObteLinApiClient,
    session: CloudSession,
    confirmSignOut: MutableState<Boolean>,
    message: MutableState<String>,
    isError: MutableState<Boolean>,
) {
    TextButton(
        onClick = {
            confirmSignOut.value = false
            report(message, isError, null)
            scope.launch {
                // Dernier envoi avant déconnexion ; un échec n'empêche pas la suite.
                runCatching { sync.pushNow() }
                // The push runs before logout, so it is sent while the session is still active.
                // Only the push and the parking are wrapped in runCatching. An exception thrown
                // here or by the session calls skips the remaining steps.
                api.logoutEverywhere()
                session.forgetCurrentAccount()
                session.clear()
                // The account is parked only after the session has been cleared.
                runCatching { sync.parkCurrentAccount() }
            }
        }
    ) {
        Text(Strings.signOut)
    }
}
