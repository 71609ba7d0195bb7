/*
 * Renders the cancel button of the restore confirmation; a click only sets confirmRestore to false
 * and starts no work.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obtelin.ticket.ui.i18n.Strings

@Composable
private fun CancelRestoreButton(
    confirmRestore: MutableState<Boolean>
) {
    TextButton(onClick = {
        confirmRestore.value = false
    }) { Text(Strings.tr("Annuler", "Cancel")) }
}
