/*
 * Draws the app-lock section of a column: a PIN field and two buttons that store or clear the PIN
 * in AppPreferences. The caller owns both states. The field edits pinInput, and each button writes
 * prefs.pin, posts its label to savedMsg and empties the field.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinSpacing

/**
 * The ColumnScope receiver means this is called inside a caller's Column, which stacks these rows.
 */
@Composable
internal fun ColumnScope.PinSettingsCardContent(
    prefs: AppPreferences,
    pinInput: MutableState<String>,
    savedMsg: MutableState<String>,
) {
    JpSectionHeader(Strings.appLock)

    // Filtering runs on every change, pastes included, so typing or pasting "12a34567890" leaves
    // "12345678".
    OutlinedTextField(
        value = pinInput.value,
        // Keep only digits, at most 8 of them
        onValueChange = { value: String ->
            pinInput.value = value.filter { c -> c.isDigit() }.take(8)
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("PIN") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        singleLine = true,
        shape = MaterialTheme.shapes.medium,
    )

    Row(horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs)) {
        // This button is enabled only at four or more digits, so a stored PIN is always 4 to 8
        // digits long.
        JpPrimaryButton(
            text = Strings.setPin,
            onClick = {
                prefs.pin = pinInput.value
                savedMsg.value = Strings.setPin
                pinInput.value = ""
            },
            modifier = Modifier.weight(1.0f),
            enabled = pinInput.value.length >= 4,
            isLoading = false,
        )
        // Enabled from prefs.hasPin rather than the field, so removal works with an empty field.
        OutlinedButton(
            onClick = {
                prefs.pin = null
                savedMsg.value = Strings.removePin
                pinInput.value = ""
            },
            modifier = Modifier.weight(1.0f),
            enabled = prefs.hasPin,
            shape = MaterialTheme.shapes.medium,
        ) {
            Text(Strings.removePin)
        }
    }
}
