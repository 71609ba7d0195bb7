/*
 * Shows the router's port panel, a live count of the selected bridge ports, and three shortcut
 * buttons that overwrite the selection. Every shortcut derives its set from the audited port list
 * with the same WAN exclusion, then writes it into the shared bridgePorts state. The panel and the
 * count read that state on recomposition, so a tap is reflected immediately. The name shown comes
 * from bridgeName, which this card only reads.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Router
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.data.setup.RouterAutoSetup
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors

/**
 * Carte « Pont » de l'écran d'auto-configuration : façade visuelle du routeur et
 * raccourcis (tous les ports / ports LAN / Wi-Fi) pour choisir les ports du pont.
 * Les états de l'écran (`bridgePorts`, `bridgeName`) lui sont passés ; le port WAN
 * (`wanName`) est toujours exclu des raccourcis.
 */
internal class BridgePortsContent(
    private val audit: RouterAutoSetup.Audit,
    private val wanName: String,
    private val bridgePorts: MutableState<Set<String>>,
    private val bridgeName: MutableState<String>,
) {
    @Composable
    fun ColumnScope.Content() {
        JpSectionHeader(Strings.tr("Façade du routeur", "Router front panel"))
        // The panel receives the current selection and the WAN name as plain values read here, so
        // it redraws whenever a shortcut replaces bridgePorts.
        PortPanel(audit.ports, bridgePorts.value, wanName)

        // Size and name are read on each recomposition; a shortcut that matches nothing leaves an
        // empty set, shown as 0 port(s).
        Text(
            Strings.tr(
                "${bridgePorts.value.size} port(s) dans le pont « ${bridgeName.value} »",
                "${bridgePorts.value.size} port(s) in bridge “${bridgeName.value}”",
            ),
            color = ObteLinColors.cyan,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleSmall,
        )

        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each shortcut replaces the whole selection rather than adding to it. This rule skips
            // the WAN port and keeps a port only if it has no IP or already belongs to a bridge,
            // so an addressed standalone port is never pulled in. Example: ether1 as WAN, ether2
            // without IP, ether3 with an IP and no bridge, and wireless wlan1 without IP give
            // {ether2, wlan1}.
            TextButton(
                onClick = {
                    bridgePorts.value = audit.ports
                        .filter { it.name != wanName && (!it.hasIp || it.bridge != null) }
                        .map { it.name }
                        .toSet()
                },
            ) {
                AdaptiveHoriz {
                    Icon(Icons.Filled.CheckCircle, null, tint = ObteLinColors.cyan, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(4.dp))
                    Text(Strings.tr("Tous les ports", "All ports"), maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // This is the same rule with wireless ports also excluded; the example above gives
            // {ether2}.
            TextButton(
                onClick = {
                    bridgePorts.value = audit.ports
                        .filter { it.name != wanName && !it.isWireless && (!it.hasIp || it.bridge != null) }
                        .map { it.name }
                        .toSet()
                },
            ) {
                AdaptiveHoriz {
                    Icon(Icons.Filled.Router, null, tint = ObteLinColors.cyan, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(4.dp))
                    Text(Strings.tr("Ports LAN", "LAN ports"), maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // Only the WAN exclusion and isWireless apply here, and hasIp and bridge are not
            // checked, so a wireless port with an address and no bridge is still selected. The
            // example above gives {wlan1}.
            TextButton(
                onClick = {
                    bridgePorts.value = audit.ports
                        .filter { it.name != wanName && it.isWireless }
                        .map { it.name }
                        .toSet()
                },
            ) {
                AdaptiveHoriz {
                    Icon(Icons.Filled.Wifi, null, tint = ObteLinColors.cyan, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(4.dp))
                    Text("Wi-Fi", maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}
