/*
 * One router of the fleet list: name, endpoint and status chip, then the actions. Making a router
 * active or opening it goes through the repository first; the screen reloads its list through
 * onMutated.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterReachability
import com.obtelin.ticket.platform.ShareHelper
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpStatusChip
import com.obtelin.ticket.ui.components.JpStatusKind
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

@Composable
internal fun RouterListItem(
    r: RouterConfig,
    active: Boolean,
    state: Map<String, RouterReachability>,
    repository: RouterRepository,
    uiScope: CoroutineScope,
    probeLock: Mutex,
    session: CloudSession,
    onOpen: () -> Unit,
    onMutated: () -> Unit,
    onBusy: (Boolean) -> Unit,
    onError: (String?) -> Unit,
    onManage: () -> Unit,
    share: ShareHelper,
) {
    JpCard(containerColor = if (active) ObteLinColors.surfaceElevated else MaterialTheme.colorScheme.surface) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(r.displayLabel(), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Text(r.displayApiEndpoint(), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            // No entry yet for this router: neutral chip rather than offline.
            when (state[r.id]?.online) {
                true -> JpStatusChip(Strings.online, kind = JpStatusKind.Active)
                false -> JpStatusChip(Strings.offline, kind = JpStatusKind.Error)
                null -> JpStatusChip("\u2026", kind = JpStatusKind.Neutral)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs)) {
            if (!active) {
                OutlinedButton(onClick = { repository.setActive(r.id); onMutated() }, modifier = Modifier.weight(1f)) { Text(Strings.setActive) }
            } else {
                JpStatusChip(Strings.activeLabel, kind = JpStatusKind.Completed)
            }
            OutlinedButton(onClick = { repository.setActive(r.id); onOpen() }, modifier = Modifier.weight(1f)) { Text(Strings.openDashboard) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs)) {
            OutlinedButton(onClick = onManage, modifier = Modifier.weight(1f)) { Text(Strings.manageRouters) }
            OutlinedButton(onClick = { share.shareText("${r.displayLabel()} \u2022 ${r.displayApiEndpoint()}") }, modifier = Modifier.weight(1f)) { Text(Strings.share) }
        }
    }
}
