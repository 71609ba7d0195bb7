/*
 * The remote assistance screen: the access form (RemoteAssistCardContent), the text to hand over
 * once an access is created (RemoteAssistActions) and the open accesses with the current logins
 * (remoteAssistContent), over one shared state. Also what those parts call: the one-at-a-time
 * action runner, the RemoteAssist built on the repository's router operations, the list reload
 * and the revoke button's label.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import com.obtelin.ticket.data.assist.AdminLogin
import com.obtelin.ticket.data.assist.AssistGrant
import com.obtelin.ticket.data.assist.AssistPass
import com.obtelin.ticket.data.assist.AssistRole
import com.obtelin.ticket.data.assist.RemoteAssist
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.security.routerOps
import com.obtelin.ticket.platform.ShareHelper
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

@Composable
fun RemoteAssistScreen() {
    val repo = koinInject<RouterRepository>()
    val share = koinInject<ShareHelper>()
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    val activeId by repo.activeRouterId.collectAsState()
    var role by remember { mutableStateOf(AssistRole.SELLER) }
    var minutes by remember { mutableStateOf(60) }
    var note by remember { mutableStateOf("") }
    val pass = remember { mutableStateOf<AssistPass?>(null) }
    val busy = remember { mutableStateOf(false) }
    val msg = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    val grants = remember { mutableStateOf<List<AssistGrant>>(emptyList()) }
    val logins = remember { mutableStateOf<List<AdminLogin>>(emptyList()) }

    // What is shown belongs to the active router: a change clears it and loads the new router's.
    LaunchedEffect(activeId) {
        pass.value = null; msg.value = null
        grants.value = emptyList(); logins.value = emptyList()
        if (activeId != null) remoteAssistReload(repo, grants, logins)
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.md),
    ) {
        JpScreenHeader(
            title = Strings.tr("Assistance à distance", "Remote assistance"),
            subtitle = repo.activeRouter?.name,
        )
        JpCard {
            RemoteAssistCardContent(scope, repo, role, { role = it }, minutes, { minutes = it }, note, { note = it }, busy, pass, msg, grants, logins)
        }
        pass.value?.let { p ->
            JpCard {
                RemoteAssistActions(
                    RemoteAssist.shareText(repo.activeRouter?.name.orEmpty(), p, emptyList()),
                    share, clipboard, scope, repo, p, pass, busy, msg, grants, logins,
                )
            }
        }
        msg.value?.let { (m, ok) -> Text(m, color = if (ok) ObteLinColors.success else ObteLinColors.error) }
        JpCard {
            remoteAssistContent(grants, scope, repo, busy, msg, logins)
        }
    }
}

/** The accesses of the active router, through its router operations. */
internal fun remoteAssistAssist(repo: RouterRepository): RemoteAssist = RemoteAssist(routerOps(repo))

/** Reloads the open accesses and the logins; a list that fails to load keeps its previous value. */
internal suspend fun remoteAssistReload(
    repo: RouterRepository,
    grants: MutableState<List<AssistGrant>>,
    logins: MutableState<List<AdminLogin>>,
) {
    grants.value = runCatching { remoteAssistAssist(repo).grants() }.getOrDefault(grants.value)
    logins.value = runCatching { remoteAssistAssist(repo).logins() }.getOrDefault(logins.value)
}

/** Starts one action at a time (a call while busy is dropped) and runs it through remoteAssistRun. */
internal val remoteAssistAct: CoroutineScope.(
    MutableState<Boolean>,
    MutableState<Pair<String, Boolean>?>,
    RouterRepository,
    MutableState<List<AssistGrant>>,
    MutableState<List<AdminLogin>>,
    suspend () -> String,
) -> Unit = { busy, msg, repo, grants, logins, block ->
    if (!busy.value) {
        busy.value = true
        msg.value = null
        launch { remoteAssistRun(block, msg, repo, grants, logins, busy) }
    }
}

/** The label of an open access's revoke button. */
@Composable
internal fun remoteAssistButtonLabel() {
    Text(Strings.tr("Couper", "Revoke"), color = ObteLinColors.error)
}
