/*
 * Renders a settings card where the operator name and business name are edited and then saved
 * together. Both text fields write only to the caller's MutableState, so typing persists nothing;
 * only the save button copies the values into AppPreferences and then sets savedMsg for the
 * confirmation.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.i18n.Strings

/** Opérateur + nom d’entreprise + enregistrement. */
internal class OperatorBusinessCardContent(
    private val prefs: AppPreferences,
    private val operatorName: MutableState<String>,
    private val businessName: MutableState<String>,
    private val savedMsg: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        JpSectionHeader(Strings.operator)
        OutlinedTextField(
            value = operatorName.value,
            onValueChange = { operatorName.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(Strings.operator) },
            singleLine = true,
            shape = MaterialTheme.shapes.medium,
        )
        OutlinedTextField(
            value = businessName.value,
            onValueChange = { businessName.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(Strings.businessName) },
            singleLine = true,
            shape = MaterialTheme.shapes.medium,
        )
        // Values are trimmed only on their way to preferences, so the fields still show any spaces
        // typed. For example, "  Box 1 " is stored as "Box 1". A blank or all-space business name
        // is replaced by a fixed default, while a blank operator name is stored empty.
        JpPrimaryButton(Strings.save, onClick = {
            prefs.operatorName = operatorName.value.trim()
            prefs.businessName = businessName.value.trim().ifBlank { "Example Box Office" }
            savedMsg.value = Strings.save
        })
    }
}
