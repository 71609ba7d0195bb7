/*
 * Renders an add-entry form whose three fields read and write caller-owned MutableState, so the
 * caller shares and can reset their text. Clicking the button launches a coroutine in the given
 * scope that writes one row to the repository table at path, then clears name and password and
 * calls reload, in that order and only after addRow returns.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PppoeCardContent(
    private val coroutineScope: CoroutineScope,
    private val repository: RouterRepository,
    private val reload: () -> Unit,
    private val name: MutableState<String>,
    private val password: MutableState<String>,
    private val profile: MutableState<String>,
    private val path: String
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
JpSectionHeader(title = Strings.addEntry)
OutlinedTextField(value = name.value, onValueChange = { name.value = it }, label = { Text(Strings.userName) }, singleLine = true, shape = MaterialTheme.shapes.medium, modifier = Modifier.fillMaxWidth())
OutlinedTextField(value = password.value, onValueChange = { password.value = it }, label = { Text(Strings.password) }, singleLine = true, shape = MaterialTheme.shapes.medium, modifier = Modifier.fillMaxWidth())
OutlinedTextField(value = profile.value, onValueChange = { profile.value = it }, label = { Text(Strings.profile) }, singleLine = true, shape = MaterialTheme.shapes.medium, modifier = Modifier.fillMaxWidth())
JpPrimaryButton(text = Strings.addEntry, modifier = Modifier.padding(top = ObteLinSpacing.sm), onClick = {
    if (name.value.isBlank()) return@JpPrimaryButton
    coroutineScope.launch {
        // Values are trimmed when the coroutine runs, and service is always pppoe, so a name typed
        // as "  bob " is stored as "bob".
        repository.addRow(
            path,
            mapOf(
                "name" to name.value.trim(),
                "password" to password.value.trim(),
                "profile" to profile.value.trim(),
                "service" to "pppoe"
            )
        )
        // Profile is not reset, so its text stays for the next entry, and if addRow throws, none
        // of these lines run.
        name.value = ""
        password.value = ""
        reload()
    }
})
    }
}
