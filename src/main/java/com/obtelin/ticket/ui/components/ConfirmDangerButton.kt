/*
 * A red button for an action that cannot be undone. It opens a dialog that asks the user to type
 * expectedInput exactly; only then is the confirm button enabled, and it runs onConfirm.
 */
package com.obtelin.ticket.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing

@Composable
fun ConfirmDangerButton(
    text: String,
    expectedInput: String,
    dialogTitle: String,
    dialogBody: String,
    confirmActionLabel: String,
    modifier: Modifier = Modifier,
    onConfirm: () -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    var typed by remember { mutableStateOf("") }
    Button(
        onClick = { typed = ""; open = true },
        modifier = modifier,
        colors = ButtonDefaults.buttonColors(containerColor = ObteLinColors.error, contentColor = ObteLinColors.textPrimary),
    ) { Text(text) }
    if (open) {
        AlertDialog(
            onDismissRequest = { open = false },
            title = { Text(dialogTitle) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm)) {
                    Text(dialogBody)
                    OutlinedTextField(
                        value = typed,
                        onValueChange = { typed = it },
                        singleLine = true,
                        label = { Text(Strings.tr("Tapez « $expectedInput »", "Type \"$expectedInput\"")) },
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { open = false; onConfirm() },
                    enabled = typed == expectedInput,
                ) { Text(confirmActionLabel, color = ObteLinColors.error) }
            },
            dismissButton = {
                TextButton(onClick = { open = false }) { Text(Strings.tr("Annuler", "Cancel")) }
            },
        )
    }
}
