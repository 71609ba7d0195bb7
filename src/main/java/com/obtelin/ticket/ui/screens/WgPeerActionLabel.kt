/*
 * Shows the action text for a WireGuard peer row, "Enable" when the peer is disabled and otherwise
 * "Cut", each picked in French or English through Strings.tr.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.obtelin.ticket.data.security.VpnService
import com.obtelin.ticket.ui.i18n.Strings

/** Libellé de l'action "activer/couper" d'un peer WireGuard. */
private class WgPeerActionLabel(private val peer: VpnService.WgPeer) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            if (peer.disabled) Strings.tr("Activer", "Enable") else Strings.tr("Couper", "Cut")
        )
    }
}
