/*
 * Renders the cloud account block, which shows the last backup date and two buttons that push to
 * or restore from the cloud on the caller's coroutine scope. All state is owned by the caller as
 * MutableState. While either job runs, busy disables both buttons, and message and isError carry
 * the outcome through report.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.obtelin.ticket.data.cloud.CloudSyncService
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.i18n.Strings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.BackupSection(
    scope: CoroutineScope,
    sync: CloudSyncService,
    prefs: AppPreferences,
    lastBackup: MutableState<Long>,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    isError: MutableState<Boolean>
) {
    JpSectionHeader(title = Strings.cloudAccount)
    // A value of 0 or less counts as never backed up, so Strings.never is shown instead of a
    // formatted date.
    val already = lastBackup.value > 0L
    Text(
        text = "${Strings.lastBackup} : ${if (already) fmtDate(lastBackup.value) else Strings.never}",
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
    // busy is set before the coroutine starts, so both buttons are disabled at once and a second
    // tap cannot start a parallel job.
    JpPrimaryButton(
        text = Strings.backupNow,
        onClick = {
            busy.value = true
            report(message, isError, null)
            scope.launch {
                // On success the date is read back from prefs instead of being computed here. A
                // failure only shows the error text and leaves the old date.
                sync.pushNow()
                    .onSuccess { lastBackup.value = prefs.lastCloudBackupMs }
                    .onFailure { report(message, isError, it.message, true) }
                // This runs after either outcome of the Result, which re-enables both buttons.
                busy.value = false
            }
        },
        enabled = !busy.value
    )
    OutlinedButton(
        onClick = {
            busy.value = true
            report(message, isError, null)
            scope.launch {
                // The success value is appended in parentheses after the restore text, for example
                // "… (12)".
                sync.pullAndRestore(true)
                    .onSuccess { report(message, isError, "${Strings.cloudRestoreDone} ($it)") }
                    .onFailure { report(message, isError, it.message, true) }
                busy.value = false
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy.value,
        shape = MaterialTheme.shapes.medium
    ) { Text(Strings.restoreNow) }
}
