/*
 * Adds a WireGuard peer, sends the result to onAccess as VpnAccess.Wg, clears the name field and
 * returns a "created" message.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.security.VpnService
import com.obtelin.ticket.ui.i18n.Strings

/** Ajoute un client WireGuard et transmet son accès. */
internal suspend fun addWgPeerAndNotify(
    vpn: () -> VpnService, name: String, ft: Boolean, ep: String,
    onAccess: (VpnAccess) -> Unit, peerName: MutableState<String>,
): String {
    // getOrThrow throws on failure before onAccess runs, so the field keeps its text.
    val r = vpn().addWgPeer(name, ft, ep).getOrThrow()
    onAccess(VpnAccess.Wg(name, r))
    peerName.value = ""
    return "« $name » " + Strings.tr("créé", "created")
}
