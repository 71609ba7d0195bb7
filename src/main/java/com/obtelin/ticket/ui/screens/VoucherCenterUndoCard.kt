/*
 * Shows a message card with an Undo button that appears only while the shared undo state holds a
 * callback, and disappears once that callback has been used.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.i18n.Strings

@Composable
internal fun LazyItemScope.VoucherCenterUndoCard(message: String, undo: MutableState<(() -> Unit)?>) {
    // Because undoValue delegates to the caller's MutableState, setting it to null here hides the
    // button for every reader of that state.
    var undoValue by undo
    JpCard(tone = MaterialTheme.colorScheme.surfaceVariant) {
        Text(message, style = MaterialTheme.typography.bodyMedium)
        // The pending undo is cleared before it runs, so it can only be used once.
        undoValue?.let { restore -> TextButton(onClick = { undoValue = null; restore() }) { Text(Strings.tr("Annuler", "Undo")) } }
    }
}
