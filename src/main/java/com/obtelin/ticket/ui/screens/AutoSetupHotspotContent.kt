/*
 * Renders the hotspot part of the router auto-setup form. A header row shows a status line and a
 * switch, and both depend on the read-only audit. When the switch is on and the audit lists no
 * hotspot server, the form adds inputs for the portal address, the internal name and the login
 * method. Every edit is written straight into MutableState objects that the caller owns, so the
 * caller reads the results from them.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.obtelin.ticket.data.setup.RouterAutoSetup
import com.obtelin.ticket.ui.i18n.Strings
import java.util.Locale

@Composable
internal fun ColumnScope.AutoSetupHotspotContent(
    audit: RouterAutoSetup.Audit,
    hotspotOn: MutableState<Boolean>,
    dnsName: MutableState<String>,
    hotspotName: MutableState<String>,
    loginBy: MutableState<String>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1.0f)) {
            Text(
                Strings.tr("Portail de connexion (hotspot)", "Login portal (hotspot)"),
                fontWeight = FontWeight.Bold,
            )
            // Status priority: an existing server wins over a blocked feature, so the "hotspot"
            // block is reported only when no server is listed.
            val status = if (audit.hotspotServers.isNotEmpty()) {
                Strings.tr("Déjà installé : " + audit.hotspotServers.joinToString(), "Already installed")
            } else if (audit.blockedFeatures.contains("hotspot")) {
                Strings.tr("Bloqué par le mode appareil (étape Diagnostic)", "Blocked by device mode")
            } else {
                Strings.tr("Les clients achètent un code pour surfer", "Clients buy a code to browse")
            }
            Text(
                status,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The switch is disabled once any hotspot server exists, so hotspotOn cannot be changed
        // from here in that case.
        Switch(
            checked = hotspotOn.value,
            onCheckedChange = { hotspotOn.value = it },
            enabled = audit.hotspotServers.isEmpty(),
        )
    }
    // Both conditions are needed, because with servers present the inputs stay hidden even if
    // hotspotOn is true.
    if (hotspotOn.value && audit.hotspotServers.isEmpty()) {
        Field(dnsName.value, Strings.tr("Adresse du portail (ex. wifi.zone)", "Portal address")) {
            // Normalizes on every keystroke, so " WiFi.Zone " becomes "wifi.zone". Locale.ROOT
            // keeps lowercasing independent of the device language, and the 40-character cap
            // applies after trimming.
            dnsName.value = it.trim().lowercase(Locale.ROOT).take(40)
        }
        // The 20-character cap applies after filtering, so "My Zone_1" becomes "MyZone1".
        // isLetterOrDigit also accepts non-ASCII letters.
        Field(hotspotName.value, Strings.tr("Nom interne du hotspot", "Hotspot name")) {
            // Only letters, digits and dashes are kept in the hotspot name.
            hotspotName.value = it.filter { c -> c.isLetterOrDigit() || c == '-' }.take(20)
        }
        Text(
            Strings.tr("Méthode de connexion", "Login method"),
            style = MaterialTheme.typography.labelLarge,
        )
        // loginBy holds a single value, so each click replaces the previous choice.
        for (choice in LOGIN_CHOICES) {
            WanLikeRow(
                loginBy.value == choice.value,
                Strings.tr(choice.fr, choice.en),
                choice.value,
            ) {
                loginBy.value = choice.value
            }
        }
    }
}
