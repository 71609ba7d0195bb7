/*
 * The main scaffold's content slot: the padded body built by AppNavHostPaddedContent.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.data.cloud.CloudUser
import com.obtelin.ticket.data.cloud.ObteLinApiClient
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.ConnectionKind
import kotlinx.coroutines.CoroutineScope

/**
 * This function only forwards. Padding comes first here but is left out of the forwarded list, and
 * the result of AppNavHostPaddedContent is then called with the scaffold's padding.
 */
@Composable
internal fun AppNavHostContent(
    padding: PaddingValues,
    showChrome: Boolean,
    scope: CoroutineScope,
    repo: RouterRepository,
    networkMessage: MutableState<String?>,
    networkSwitching: MutableState<Boolean>,
    reachable: MutableState<Boolean>,
    reachRequest: MutableState<Int>,
    pathKind: MutableState<ConnectionKind>,
    sessionWarning: State<String?>,
    cloudUser: State<CloudUser?>,
    cloudSession: CloudSession,
    cloudApi: ObteLinApiClient,
    sessionBusy: MutableState<Boolean>,
    current: String?,
    paidAccess: Boolean,
    navController: NavHostController,
    activeRouterId: State<String?>,
    start: String?,
    prefs: AppPreferences,
    hasRouter: Boolean,
) {
    // The arguments are positional and must follow AppNavHostPaddedContent's parameter order.
    // Several share a type: networkSwitching, reachable and sessionBusy are all
    // MutableState<Boolean>, and showChrome, paidAccess and hasRouter are all Boolean. A swap
    // between two of them would still compile and would quietly mix up the shell's state.
    AppNavHostPaddedContent(
        showChrome, scope, repo, networkMessage, networkSwitching, reachable, reachRequest, pathKind,
        sessionWarning, cloudUser, cloudSession, cloudApi, sessionBusy, current, paidAccess,
        navController, activeRouterId, start, prefs, hasRouter,
    )(padding)
}
