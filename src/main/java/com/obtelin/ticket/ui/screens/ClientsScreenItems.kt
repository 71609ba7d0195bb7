/*
 * The card bodies of ClientsScreen's rows (SessionItemContent, ActiveUserItemContent): one
 * observed session and one live connection; and what the account card (UserCardContent, in
 * UserInfoItemContent) calls: its edit button's label and action, and the reload over the
 * screen's holders.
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
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Clock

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

/** The account card's (UserCardContent) first button: what a tap does to the account. */
@Composable
internal fun EditButtonLabel(info: HotspotUserInfo) = Text(if (info.disabled) Strings.ENABLE else Strings.DISABLE)

/** Enables a disabled account or disables an enabled one on the router, then reloads the lists. */
internal fun editUser(
    scope: CoroutineScope,
    repository: RouterRepository,
    info: HotspotUserInfo,
    loadJob: MutableState<Job?>,
    tab: MutableState<Int>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    history: MutableState<List<SessionObservation>>,
    active: MutableState<List<HotspotActiveUser>>,
    accounts: MutableState<List<HotspotUserInfo>>,
    updatedAt: MutableState<String>,
) {
    scope.launch {
        repository.setItemDisabled("/ip/hotspot/user", info.id, !info.disabled).fold(
            { reload(scope, loadJob, tab, loading, error, repository, history, active, accounts, updatedAt) },
            { error.value = it.message },
        )
    }
}

/** ClientsScreen's reload over its holders: the load in flight gives way, the selected tab is read again within 20 s. */
internal fun reload(
    scope: CoroutineScope,
    loadJob: MutableState<Job?>,
    tab: MutableState<Int>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    repository: RouterRepository,
    history: MutableState<List<SessionObservation>>,
    active: MutableState<List<HotspotActiveUser>>,
    accounts: MutableState<List<HotspotUserInfo>>,
    updatedAt: MutableState<String>,
) {
    loadJob.value?.cancel()
    loading.value = true
    error.value = null
    val selectedTab = tab.value
    loadJob.value = scope.launch {
        try {
            withTimeout(20_000) {
                loadConnections(selectedTab, repository, { history.value = it }, { active.value = it }, { error.value = it }, { accounts.value = it })
            }
            if (error.value == null) updatedAt.value = Clock.System.now().toString()
        } catch (timeout: TimeoutCancellationException) {
            error.value = "Le site ne répond pas dans le délai. Dernières données conservées."
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (exception: Exception) {
            error.value = exception.message
        } finally {
            if (isActive) loading.value = false
        }
    }
}
