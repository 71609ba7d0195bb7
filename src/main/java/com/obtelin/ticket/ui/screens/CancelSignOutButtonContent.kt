/*
 * Only hides the sign-out confirmation by setting the shared flag to false. No session or sync
 * call is made, so the account stays signed in.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.obtelin.ticket.ui.i18n.Strings

/** TextButton “Annuler” de la confirmation de déconnexion (simple set d’état). */
@Composable
internal fun CancelSignOutButton(confirmSignOut: MutableState<Boolean>) {
    TextButton(
        onClick = {
            confirmSignOut.value = false
        }
    ) {
        Text(Strings.cancel)
    }
}
