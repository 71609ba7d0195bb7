/*
 * Shows the security/VPN action button in a row, and swaps it for a small spinner while busy is
 * true. The button passes act the shared state and a no-op action that only returns "OK", so any
 * effect of a press comes from act itself.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.security.NetworkSecurityService
import com.obtelin.ticket.data.security.VpnService
import kotlinx.coroutines.CoroutineScope

/**
 * All states are owned by the caller and passed to act unchanged.
 */
@Composable internal fun RowScope.SecurityVpnButtonRow(scope: CoroutineScope, repo: RouterRepository, busy: MutableState<Boolean>, msg: MutableState<Pair<String, Boolean>?>, audit: MutableState<NetworkSecurityService.Audit?>, blocked: MutableState<List<NetworkSecurityService.BlockedIp>>, status: MutableState<VpnService.Status?>, reach: MutableState<VpnService.Reach?>) {
  // Reading busy.value here recomposes the row when busy changes. While busy, no button exists, so
  // a second press cannot start another action.
  if (busy.value) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp) else
    TextButton(onClick = { act(scope, busy, msg, repo, audit, blocked, status, reach, "", securityVpnOkAction()) }) { SecurityVpnButtonLabel() }
}
