/*
 * Shows a single-line, full-width text field bound to a caller-owned query state.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class QueryFieldItem(private val query: MutableState<String>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // remember(query) reuses one callback while the same state object is passed in. Each
        // keystroke writes directly into query.value.
        OutlinedTextField(value = query.value, onValueChange = remember(query) { { query.value = it } }, modifier = Modifier.fillMaxWidth(), label = { Text(queryLabel) }, singleLine = true)
    }
}
