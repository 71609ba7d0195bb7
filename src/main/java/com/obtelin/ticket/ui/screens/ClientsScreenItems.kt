/*
 * The card bodies of ClientsScreen's rows (SessionItemContent, ActiveUserItemContent,
 * UserInfoItemContent): one observed session, one live connection and one hotspot account. The
 * rows hand on the screen's shared holders; these bodies only show their item.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.db.SessionObservation
import com.obtelin.ticket.domain.model.HotspotActiveUser
import com.obtelin.ticket.domain.model.HotspotUserInfo
import com.obtelin.ticket.ui.i18n.Strings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

@Composable
internal fun ColumnScope.SessionCardContent(session: SessionObservation) {
    Text(session.username, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    Text(
        "${session.address}  •  ${session.uptime}  •  ↓${formatBytes(session.bytesIn)} ↑${formatBytes(session.bytesOut)}",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
    // ended is 0 while the session is still seen on the router.
    if (session.ended > 0) Text(Strings.tr("Fin observée", "Observed end"), style = MaterialTheme.typography.labelSmall)
}

@Composable
internal fun ColumnScope.ActiveUserCardContent(
    user: HotspotActiveUser,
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
    Text(user.user, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    Text(
        "${user.address}  •  ${user.macAddress}  •  ${user.uptime}  •  ↓${formatBytes(user.bytesIn)} ↑${formatBytes(user.bytesOut)}",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

@Composable
internal fun ColumnScope.UserInfoCardContent(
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
    Text(
        info.name + if (info.disabled) "  (${Strings.disable})" else "",
        color = if (info.disabled) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
    )
    Text(
        "${Strings.plans}: ${info.profile}  •  ↓${formatBytes(info.bytesIn)} ↑${formatBytes(info.bytesOut)}",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
    if (info.comment.isNotBlank()) Text(info.comment, style = MaterialTheme.typography.bodyMedium)
}
