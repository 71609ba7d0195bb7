/*
 * Shows a server name as plain text inside a row.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.material3.Text

private class ServerLabelItem(
    private val server: String,
) {
    @androidx.compose.runtime.Composable
    operator fun androidx.compose.foundation.layout.RowScope.invoke() {
        Text(server)
    }
}
