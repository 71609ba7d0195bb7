/*
 * Renders two header icon buttons in a row: one increments a shared refresh counter while no
 * refresh is running, the other calls the settings callback.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class DashboardHeaderActions(
    private val onOpenSettings: () -> Unit,
    private val refreshTick: MutableState<Int>,
    private val refreshing: MutableState<Boolean>
) {
    @Composable
    fun RowScope.Content() {
        // Each tap adds one to refreshTick, say 3 to 4; remember keeps the same click lambda
        // across recompositions.
        IconButton(onClick = remember { { refreshTick.value = refreshTick.value + 1 } }, enabled = !refreshing.value) {
            RefreshIcon(refreshing)
        }
        IconButton(onClick = onOpenSettings) {
            SettingsIcon()
        }
    }
}
