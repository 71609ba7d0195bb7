/*
 * Renders a text button with the caller's label that writes false into the shared visibility
 * state, so whichever composable reads that state hides the dialog.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Dismiss button of the add-user dialog: hides the dialog when clicked. */
internal class AddButtonContent(
    private val showAdd: MutableState<Boolean>,
    private val label: @Composable RowScope.() -> Unit,
) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = { showAdd.value = false }, content = label)
    }
}
