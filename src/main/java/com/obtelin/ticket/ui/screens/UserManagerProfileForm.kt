/*
 * Renders a scrollable form that edits seven caller-owned string states for a user entry: name,
 * validity, price, download and upload, uptime and transfer. Each field cleans its input and
 * writes it straight back into its state on every change, so the caller always reads the current
 * values from the holders it passed in. Preset chips and the validity text field share one state.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class UserManagerProfileForm(private val name: MutableState<String>, private val validity: MutableState<String>, private val price: MutableState<String>, private val down: MutableState<String>, private val up: MutableState<String>, private val uptime: MutableState<String>, private val transfer: MutableState<String>) {
    @Composable
    operator fun invoke() {
        // Caps the form at 520dp and scrolls past that, so the long column stays within a bounded
        // height.
        Column(
            modifier = Modifier
                .heightIn(max = 520.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedTextField(
                value = name.value,
                onValueChange = { name.value = it.filter { c -> c.isLetterOrDigit() || c in "-_" }.take(32) },
                label = { Text("Name") },
                singleLine = true,
            )
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // A chip shows as selected only when the validity text exactly equals its label,
                // so a typed "7D" or "7 d" leaves every chip unselected.
                val quick = listOf("1h", "6h", "1d", "7d", "30d")
                quick.forEach { v ->
                    FilterChip(
                        selected = validity.value == v,
                        onClick = { validity.value = v },
                        label = { Text(v) },
                    )
                }
            }
            OutlinedTextField(
                value = validity.value,
                onValueChange = { validity.value = it.trim().take(12) },
                label = { Text("Validity") },
                singleLine = true,
            )
            OutlinedTextField(
                value = price.value,
                onValueChange = { price.value = it.filter { c -> c.isDigit() }.take(9) },
                label = { Text("Price") },
                singleLine = true,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Equal weight on both fields splits the row width evenly between download and
                // upload.
                OutlinedTextField(
                    value = down.value,
                    onValueChange = { down.value = it.trim().take(8) },
                    label = { Text("Download") },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
                OutlinedTextField(
                    value = up.value,
                    onValueChange = { up.value = it.trim().take(8) },
                    label = { Text("Upload") },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
            }
            // Like validity, this field is only trimmed and capped, with no format check.
            OutlinedTextField(
                value = uptime.value,
                onValueChange = { uptime.value = it.trim().take(12) },
                label = { Text("Uptime") },
                singleLine = true,
            )
            OutlinedTextField(
                value = transfer.value,
                onValueChange = { transfer.value = it.trim().take(12) },
                label = { Text("Transfer") },
                singleLine = true,
            )
        }
    }
}
