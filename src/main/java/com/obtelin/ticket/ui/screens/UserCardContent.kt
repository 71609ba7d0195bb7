/*
 * Renders one hotspot account as a card showing its name, plan, traffic totals and optional note,
 * plus edit and delete buttons. The card keeps no state of its own. It passes the caller's mutable
 * holders for tab, loading, error, history, active sessions, accounts, update stamp and load job
 * straight to editUser and reload, so both actions change the screen state the caller owns.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.db.SessionObservation
import com.obtelin.ticket.domain.model.HotspotActiveUser
import com.obtelin.ticket.domain.model.HotspotUserInfo
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.UserCardContent(
    info: HotspotUserInfo,
    scope: CoroutineScope,
    repository: RouterRepository,
    loadJob: MutableState<Job?>,
    tab: MutableState<Int>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    history: MutableState<List<SessionObservation>>,
    active: MutableState<List<HotspotActiveUser>>,
    accounts: MutableState<List<HotspotUserInfo>>,
    updatedAt: MutableState<String>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs)) {
        // A disabled account gets the disable label in parentheses after two spaces, and its name
        // is drawn in the error colour instead of onSurface.
        Text(
            info.name + if (info.disabled) "  (${Strings.disable})" else "",
            color = if (info.disabled) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge,
        )
        // Traffic reads as ↓ bytesIn then ↑ bytesOut, each formatted by formatBytes, after the
        // plan label and profile.
        Text(
            "${Strings.plans}: ${info.profile}  •  ↓${formatBytes(info.bytesIn)} ↑${formatBytes(info.bytesOut)}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        // A comment that is empty or only whitespace adds no line.
        if (info.comment.isNotBlank()) {
            Text(info.comment, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
        // Both buttons take weight 1f, so they split the row width evenly.
        Row(horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs), verticalAlignment = Alignment.Top) {
            OutlinedButton(
                onClick = { editUser(scope, repository, info, loadJob, tab, loading, error, history, active, accounts, updatedAt) },
                modifier = Modifier.weight(1f),
                shape = MaterialTheme.shapes.medium,
            ) {
                EditButtonLabel(info)
            }
            OutlinedButton(
                onClick = {
                    // Remove the account on the router, then refresh the lists
                    scope.launch {
                        repository.removeUser(info.id)
                        reload(scope, loadJob, tab, loading, error, repository, history, active, accounts, updatedAt)
                    }
                },
                modifier = Modifier.weight(1f),
                shape = MaterialTheme.shapes.medium,
            ) {
                Text(Strings.deleteUser)
            }
        }
    }
}
