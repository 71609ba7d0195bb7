/*
 * Renders a switch-account section inside a column: a header, one full-width outlined button for
 * each entry of others, then a primary add button. Every button is disabled while busy is true. A
 * switch button hands all the shared states to switchTo. The add button sets busy, then launches a
 * coroutine in scope that parks the current account, reports, and clears busy. The states are
 * MutableState read during composition, so changing them from a coroutine recomposes the buttons.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.obtelin.ticket.data.cloud.CloudSyncService
import com.obtelin.ticket.data.cloud.SavedCloudAccount
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.i18n.Strings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The account switch card of the account screen: one outlined button per other saved account
 * (tapping it switches to that account via [switchTo]), then a primary "Add account" button
 * that parks the current account.
 */
internal class AccountSwitchContent(
    private val others: List<SavedCloudAccount>,
    private val scope: CoroutineScope,
    private val sync: CloudSyncService,
    private val prefs: AppPreferences,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val isError: MutableState<Boolean>,
    private val lastBackup: MutableState<Long>,
) {
    /**
     * Declared as an extension on ColumnScope, so the caller invokes it from inside a Column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        JpSectionHeader(Strings.switchAccount)
        // When others is empty, only the header and the add button are drawn.
        for (other in others) {
            OutlinedButton(
                onClick = { switchTo(scope, busy, message, isError, sync, prefs, lastBackup, other) },
                enabled = !busy.value,
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium,
                content = AccountButtonContent(other),
            )
        }
        val addLabel = Strings.addAccount
        // This is read once per composition, and the button's enabled flag follows busy only after
        // recomposition.
        val addEnabled = !busy.value
        JpPrimaryButton(
            text = addLabel,
            onClick = {
                busy.value = true
                scope.launch {
                    sync.parkCurrentAccount()
                    report(message, isError, Strings.addAccount)
                    busy.value = false
                }
            },
            enabled = addEnabled,
        )
    }
}
