/*
 * A red confirmation button that clears the VPN-removal confirmation flag and then passes a
 * removeAll call on the repository's VPN service to act, along with the shared
 * busy, message, audit, blocked-IP, status and reach states and the "VPN" label.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.security.NetworkSecurityService
import com.obtelin.ticket.data.security.VpnService
import com.obtelin.ticket.ui.theme.ObteLinColors

import kotlinx.coroutines.CoroutineScope

/** Bouton de confirmation ▸ suppression de toute la configuration VPN. */
internal class SecurityVpnScreenButton(
    private val scope: CoroutineScope,
    private val repo: RouterRepository,
    private val confirmVpnRemove: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val msg: MutableState<Pair<String, Boolean>?>,
    private val audit: MutableState<NetworkSecurityService.Audit?>,
    private val blocked: MutableState<List<NetworkSecurityService.BlockedIp>>,
    private val status: MutableState<VpnService.Status?>,
    private val reach: MutableState<VpnService.Reach?>,
) {
    @Composable
    operator fun invoke() {
        // The click lambda is remembered with scope and repo as its only keys, so the state
        // holders captured the first time are reused until one of those two changes.
        val onClick = remember(scope, repo) {
            {
                // The flag is reset before the action is handed off, so the confirmation is used
                // up even if the removal later fails.
                confirmVpnRemove.value = false
                act(scope, busy, msg, repo, audit, blocked, status, reach, "VPN") {
                    securityVpnScreenVpn(repo).removeAll()
                }
            }
        }
        Button(
            onClick = onClick,
            colors = ButtonDefaults.buttonColors(containerColor = ObteLinColors.error)
        ) { CloseNativeVpnButton() }
    }
}
