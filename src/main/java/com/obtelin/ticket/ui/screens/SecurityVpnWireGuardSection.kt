/*
 * Renders the WireGuard part of a VPN settings column from one VpnService.Status snapshot. Below a
 * header with a server state chip, it shows one of three branches: a version banner when WireGuard
 * is unsupported, an install button when no server exists, or a form for new peer accesses
 * followed by the list of existing peers. The form fields and the pending-delete id are
 * MutableState values owned by the caller, so what the user typed survives recomposition of this
 * composable. Every change on the router goes through act with a label and a suspend block built
 * by setupWireGuardVpn, addWgPeerAndNotify, togglePeerDisabled or removePeerAnnounced. The busy flag disables most of
 * those buttons.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obtelin.ticket.data.security.VpnService
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.components.JpStatusChip
import com.obtelin.ticket.ui.components.JpStatusKind
import com.obtelin.ticket.ui.components.formatVolume
import com.obtelin.ticket.ui.i18n.Strings.tr
import com.obtelin.ticket.ui.theme.ObteLinColors

/**
 * Implements a composable function of ColumnScope, so a caller can invoke an instance as column
 * content; act receives a short label and a suspend block that yields a String.
 */
internal class SecurityVpnWireGuardSection(
    private val status: VpnService.Status,
    private val act: (String, suspend () -> String) -> Unit,
    private val vpn: () -> VpnService,
    private val busy: Boolean,
    private val onAccess: (VpnAccess) -> Unit,
    private val peerName: MutableState<String>,
    private val endpoint: MutableState<String>,
    private val fullTunnel: MutableState<Boolean>,
    private val confirmDel: MutableState<String?>,
) : @Composable (ColumnScope) -> Unit {
    /**
     * Emits its children straight into the caller's column; the weight modifiers below come from
     * the enclosing Row and Column scopes.
     */
    @Composable
    override fun invoke(columnScope: ColumnScope) {
                    // ─── WireGuard ───
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            tr("WireGuard — recommandé", "WireGuard — recommended"),
                            modifier = Modifier.weight(1f),
                            fontWeight = FontWeight.Bold,
                        )
                        // The chip appears only when a server exists: a disabled server shows an
                        // error chip, otherwise an active chip with the port, so port 13231 reads
                        // "UDP 13231".
                        status.wg?.let {
                            JpStatusChip(
                                if (it.disabled) tr("désactivé", "disabled") else "UDP ${it.port}",
                                kind = if (it.disabled) JpStatusKind.Error else JpStatusKind.Active,
                            )
                        }
                    }
                    // The local copy lets the compiler smart-cast wg to non-null in the final else
                    // branch.
                    val wg = status.wg
                    // The support check comes first, so an unsupported router gets the banner even
                    // when status.wg is set. substringBefore(' ') keeps the first word of the
                    // version, so "6.49 (stable)" shows "6.49"; with no space, the whole string is
                    // kept.
                    if (!status.wgSupported) {
                        Banner(
                            tr(
                                "WireGuard demande RouterOS 7 (ici ${status.version.substringBefore(' ')}) : utilisez L2TP/IPsec.",
                                "WireGuard needs RouterOS 7 (here ${status.version.substringBefore(' ')}): use L2TP/IPsec.",
                            ),
                            ObteLinColors.amber,
                        )
                    } else if (wg == null) {
                        // The click hands act a suspend block that runs setupWireGuardVpn(vpn).
                        JpPrimaryButton(
                            tr("Installer le serveur WireGuard", "Install the WireGuard server"),
                            onClick = { act("WireGuard") { setupWireGuardVpn(vpn) } },
                            enabled = !busy,
                        )
                    } else {
                        // The summary counts every peer and then the online ones, so three peers
                        // with two connected read "… · 3 access(es) · 2 online".
                        Text(
                            "${wg.address} · ${status.peers.size} ${tr("accès", "access(es)")} · " +
                                "${status.peers.count { it.online }} ${tr("en ligne", "online")}",
                            color = ObteLinColors.textSecondary,
                            fontSize = 12.sp,
                        )
                        // The 40-character cap is applied on every keystroke; surrounding spaces
                        // stay until creation, where the name is trimmed.
                        OutlinedTextField(
                            value = peerName.value,
                            onValueChange = { peerName.value = it.take(40) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(tr("Nom de l'accès (téléphone de Marie…)", "Access name (Marie's phone…)")) },
                            singleLine = true,
                        )
                        // The value is trimmed on every change, so it never keeps leading or
                        // trailing spaces, and it is capped at 80 characters. An empty value is
                        // passed to addWgPeerAndNotify unchanged.
                        OutlinedTextField(
                            value = endpoint.value,
                            onValueChange = { endpoint.value = it.trim().take(80) },
                            modifier = Modifier.fillMaxWidth(),
                            label = {
                                Text(
                                    tr(
                                        "Adresse publique du bureau (optionnel)",
                                        "Office public address (optional)",
                                    )
                                )
                            },
                            singleLine = true,
                        )
                        // Both radio rows are bound to the one fullTunnel flag, which keeps the
                        // choice exclusive: false means office network only.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(!fullTunnel.value, onClick = { fullTunnel.value = false })
                            Text(tr("Réseau du bureau seulement", "Office network only"), fontSize = 13.sp)
                        }
                        // Selecting this row sets fullTunnel to true and clears the other radio
                        // button.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(fullTunnel.value, onClick = { fullTunnel.value = true })
                            Text(
                                tr("Tout le trafic (Wi-Fi public protégé)", "All traffic (safe public Wi-Fi)"),
                                fontSize = 13.sp,
                            )
                        }
                        // The button is enabled only when the name has a non-space character,
                        // which keeps the trimmed name passed to addWgPeerAndNotify from being empty.
                        JpPrimaryButton(
                            tr("Créer l'accès + QR code", "Create access + QR code"),
                            onClick = {
                                act("WireGuard") { addWgPeerAndNotify(vpn, peerName.value.trim(), fullTunnel.value, endpoint.value, onAccess, peerName) }
                            },
                            enabled = !busy && peerName.value.isNotBlank(),
                        )
                        // One row per peer, in the order status.peers holds them.
                        status.peers.forEach { peer ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(ObteLinColors.surfaceElevated)
                                    .padding(10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // The dot is lit only for a peer that is both online and not
                                // disabled.
                                Dot(peer.online && !peer.disabled)
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(peer.name + if (peer.disabled) " · ${tr("coupé", "cut")}" else "",
                                        fontWeight = FontWeight.Bold)
                                    // listOfNotNull drops the traffic part when rx + tx is 0, so
                                    // an idle peer shows only its address and its handshake text.
                                    Text(
                                        listOfNotNull(
                                            peer.address,
                                            peer.lastHandshake.takeIf { it.isNotBlank() }?.let {
                                                // The elvis operator applies to the whole takeIf…let
                                                // chain, so a blank lastHandshake shows "never
                                                // connected".
                                                tr("vu il y a $it", "seen $it ago")
                                            } ?: tr("jamais connecté", "never connected"),
                                            if (peer.rx + peer.tx > 0) "↓ ${formatVolume(peer.tx)} ↑ ${formatVolume(peer.rx)}" else null,
                                        ).joinToString(" · "),
                                        color = ObteLinColors.textSecondary,
                                        fontSize = 11.sp,
                                    )
                                }
                                // togglePeerDisabled serves both states: its label reads "Enable" for a
                                // disabled peer and "Revoke" otherwise.
                                TextButton(
                                    onClick = { act("") { togglePeerDisabled(vpn, peer) } },
                                    enabled = !busy,
                                ) {
                                    Text(
                                        if (peer.disabled) tr("Réactiver", "Enable")
                                        else tr("Révoquer", "Revoke"),
                                        fontWeight = FontWeight.Bold,
                                    )
                                }
                                // Deletion takes two taps: the first arms the confirmation for this peer.
                                if (confirmDel.value == peer.id) {
                                    // Clearing confirmDel before act returns the row to its plain
                                    // Delete button. Only one id is stored, so at most one peer is
                                    // armed at a time.
                                    TextButton(
                                        onClick = {
                                            confirmDel.value = null
                                            act("") { removePeerAnnounced(vpn, peer) }
                                        },
                                    ) { Text(tr("Confirmer ?", "Confirm?"), color = ObteLinColors.red, fontWeight = FontWeight.Bold) }
                                } else {
                                    // Arming stores this peer's id. Tapping Delete on another peer
                                    // moves the confirmation to that peer.
                                    TextButton(onClick = { confirmDel.value = peer.id }, enabled = !busy) {
                                        Text(tr("Supprimer", "Delete"), color = ObteLinColors.red)
                                    }
                                }
                            }
                        }
                    }
    }
}
