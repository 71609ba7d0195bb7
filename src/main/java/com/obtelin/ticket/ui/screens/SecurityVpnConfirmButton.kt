/*
 * Draws the error-colored confirm button of the remove-all dialog. A press first clears
 * confirmRemove, then hands removeAllAction and the shared state to act, the same path the
 * security/VPN row's button uses.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.security.NetworkSecurityService
import com.obtelin.ticket.data.security.VpnService
import com.obtelin.ticket.ui.theme.ObteLinColors
import kotlinx.coroutines.CoroutineScope

/** The confirm button of the remove-all dialog. */
@Composable internal fun SecurityVpnConfirmButton(scope: CoroutineScope, repo: RouterRepository, confirmRemove: MutableState<Boolean>, busy: MutableState<Boolean>, msg: MutableState<Pair<String, Boolean>?>, audit: MutableState<NetworkSecurityService.Audit?>, blocked: MutableState<List<NetworkSecurityService.BlockedIp>>, status: MutableState<VpnService.Status?>, reach: MutableState<VpnService.Reach?>) {
  // confirmRemove is reset before act runs. removeAllAction only builds a lambda, so no rule is
  // removed until act invokes it.
  Button(onClick = { confirmRemove.value = false; act(scope, busy, msg, repo, audit, blocked, status, reach, "", removeAllAction(repo)) },
    colors = ButtonDefaults.buttonColors(containerColor = ObteLinColors.error)) { SecurityVpnRemoveLabel() }
}
