/*
 * Shows a full-width outlined button labelled with the expiry string, and forwards each click
 * straight to onOpenExpiry. It sets no enabled flag, so unlike the pack button it stays clickable
 * while offline or busy.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.obtelin.ticket.ui.i18n.Strings

private class ExpiryButtonItem(
    val onOpenExpiry: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        OutlinedButton(
            onClick = onOpenExpiry,
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
        ) { Text(Strings.expiry) }
    }
}
