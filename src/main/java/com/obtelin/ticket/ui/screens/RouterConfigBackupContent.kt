/*
 * Lays out the router configuration backup section inside a column: a header, a single-line field
 * for the backup name, and three buttons for backup, share and reboot. The backup and share
 * buttons start coroutines in the caller-supplied scope and hand them the shared state holders.
 * The reboot button only asks for confirmation. The screen that owns the MutableState holders
 * reads message, error and confirmReboot after these actions run.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.platform.ShareHelper
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinSpacing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.RouterConfigBackupContent(
    scope: CoroutineScope,
    repository: RouterRepository,
    share: ShareHelper,
    backupName: MutableState<String>,
    message: MutableState<String?>,
    error: MutableState<String?>,
    confirmReboot: MutableState<Boolean>,
) {
    JpSectionHeader(title = Strings.backupConfig)
    // The field writes every keystroke straight into backupName, so the holder always has the
    // latest text before the backup button is tapped.
    OutlinedTextField(
        value = backupName.value,
        onValueChange = { backupName.value = it },
        label = { Text(Strings.backupName) },
        modifier = Modifier.Companion.fillMaxWidth(),
        singleLine = true,
        shape = MaterialTheme.shapes.medium,
    )
    JpPrimaryButton(
        text = Strings.backupConfig,
        onClick = {
            scope.launch {
                // The holder itself is passed, not its current string, so the job receives the
                // same state the text field edits. Each tap starts its own coroutine in the
                // caller's scope.
                backupRouterConfig(repository, backupName, message, error)
            }
        },
        modifier = Modifier.Companion.padding(top = ObteLinSpacing.sm),
    )
    OutlinedButton(
        onClick = {
            scope.launch {
                // Sharing takes no name input; only the repository, the share helper and the two
                // feedback holders are passed on.
                shareRouterConfig(repository, share, message, error)
            }
        },
        modifier = Modifier.Companion.fillMaxWidth().padding(top = ObteLinSpacing.sm),
        shape = MaterialTheme.shapes.medium,
    ) { Text(Strings.shareRouterConfig) }
    // This click only raises confirmReboot, and nothing is sent to the router here; whatever
    // observes that flag decides what follows.
    OutlinedButton(
        onClick = { confirmReboot.value = true },
        modifier = Modifier.Companion.fillMaxWidth().padding(top = ObteLinSpacing.sm),
        shape = MaterialTheme.shapes.medium,
    ) { Text(Strings.rebootRouter) }
}
