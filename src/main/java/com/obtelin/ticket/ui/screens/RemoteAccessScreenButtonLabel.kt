/*
 * Picks a row label's wording from a shared boolean state, which it reads but never changes.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun RowScope.RemoteAccessScreenButtonLabel(showCredentials: MutableState<Boolean>) {
    // Reading the state here recomposes the label whenever the flag flips, swapping between the
    // hide and correct wordings.
    Text(if (showCredentials.value) "Masquer les identifiants RouterOS" else "Corriger les identifiants RouterOS")
}
