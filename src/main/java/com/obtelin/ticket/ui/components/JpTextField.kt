/*
 * Text inputs: JpTextField (an outlined field with a label and an optional placeholder), JpField
 * (the same with its arguments in label-first order), the shared field colours and the
 * show/hide-password icon.
 */
package com.obtelin.ticket.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

import com.obtelin.ticket.ui.theme.ObteLinColors

/** Colours of the app's outlined text fields: cyan when focused, muted outline otherwise. */
@Composable
fun jpTextFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = ObteLinColors.cyan,
    unfocusedBorderColor = ObteLinColors.outline,
    focusedLabelColor = ObteLinColors.cyan,
    cursorColor = ObteLinColors.cyan,
)

/** A full-width single-line outlined field. */
@Composable
fun JpTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    enabled: Boolean = true,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it) } },
        keyboardOptions = keyboardOptions,
        singleLine = true,
        enabled = enabled,
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        colors = jpTextFieldColors(),
    )
}

/** A JpTextField taking the label first and a keyboard type instead of keyboard options. */
@Composable
fun JpField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    keyboard: KeyboardType = KeyboardType.Text,
    enabled: Boolean = true,
) {
    JpTextField(
        value = value,
        onValueChange = onValueChange,
        label = label,
        modifier = modifier,
        placeholder = placeholder,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        enabled = enabled,
    )
}

/** Eye icon that flips visible, for a password field's trailing icon. */
@Composable
fun PasswordRevealIcon(visible: MutableState<Boolean>, contentDescription: String) {
    IconButton(onClick = { visible.value = !visible.value }) {
        Icon(
            if (visible.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
            contentDescription = contentDescription,
        )
    }
}
