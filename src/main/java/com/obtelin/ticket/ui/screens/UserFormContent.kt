/*
 * Lays out a vertical form whose fields read from and write directly into caller-owned states, so
 * the caller sees every edit and can read the values later to build the user. Each change handler
 * cleans the text before storing it. The profile chips store the selected name in the profile
 * state.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

/** Add-user form: name, password, shared count (two digits at most) and profile chips. */
internal class UserFormContent(
    private val profileNames: List<String>,
    private val nameState: MutableState<String>,
    private val passState: MutableState<String>,
    private val sharedState: MutableState<String>,
    private val profState: MutableState<String>,
    private val nameLabel: @Composable () -> Unit,
    private val passLabel: @Composable () -> Unit,
    private val sharedLabel: @Composable () -> Unit,
) {
    @Composable
    operator fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The value is trimmed on every keystroke, so a space typed at the end is removed at
            // once and only inner spaces can be entered.
            OutlinedTextField(
                value = nameState.value,
                onValueChange = { nameState.value = it.trim().take(40) },
                label = nameLabel,
                singleLine = true,
            )
            OutlinedTextField(
                value = passState.value,
                onValueChange = { passState.value = it.take(40) },
                label = passLabel,
                singleLine = true,
            )
            // Non-digits are dropped before truncation, so pasting "1a2b3" stores "12".
            OutlinedTextField(
                value = sharedState.value,
                onValueChange = { sharedState.value = it.filter { c -> c.isDigit() }.take(2) },
                label = sharedLabel,
                singleLine = true,
            )
            ProfileChips(profileNames, profState.value) { profState.value = it }
        }
    }
}
