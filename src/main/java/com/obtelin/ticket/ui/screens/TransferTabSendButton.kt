/*
 * Hides the confirmation, passes the selected ids, email and note to onSend, then empties the
 * selection.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun TransferTabSendButton(
    onSend: (List<String>, String, String) -> Unit,
    email: MutableState<String>,
    note: MutableState<String>,
    confirm: MutableState<Boolean>,
    selected: MutableState<Set<String>>
) {
    TextButton({
        confirm.value = false
        onSend(selected.value.toList(), email.value, note.value)
        // Emptied after the toList copy is passed, so onSend still gets the chosen ids.
        selected.value = emptySet()
    }, content = sendButtonLabel)
}
