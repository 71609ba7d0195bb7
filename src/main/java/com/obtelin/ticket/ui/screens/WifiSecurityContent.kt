package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.setup.RouterAutoSetup.Audit
import com.obtelin.ticket.data.setup.RouterAutoSetup.WifiSecurity
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.i18n.Strings.tr
import com.obtelin.ticket.ui.theme.ObteLinColors

/**
 * Wi-Fi intégré : nom du réseau (SSID, 32 caractères max.) et sécurité — ouvert / garder /
 * mot de passe WPA (63 caractères max.).
 */
@Composable
internal fun ColumnScope.WifiSecurityContent(
    audit: Audit,
    ssid: MutableState<String>,
    wifiSec: MutableState<WifiSecurity>,
    wifiPass: MutableState<String>,
) {
    // The subtitle joins audit.wireless and audit.wifi7 into one comma-separated line, so it is
    // empty when both are empty.
    JpSectionHeader(
        tr("Wi-Fi intégré", "Built-in Wi-Fi"),
        subtitle = (audit.wireless + audit.wifi7).joinToString(", "),
    )
    // take(32) runs on every edit, so the stored SSID never exceeds 32 characters; a 40-character
    // paste keeps only its first 32.
    Field(
        ssid.value, tr("Nom du réseau (SSID)", "Network name (SSID)"),
        onValueChange = { ssid.value = it.take(32) },
    )
    Text(
        tr("Sécurité du Wi-Fi", "Wi-Fi security"),
        style = MaterialTheme.typography.labelLarge,
    )
    // The three rows act as one radio group: each row is selected only when wifiSec holds its
    // value, and onSelect overwrites that value, so exactly one row shows as selected.
    WanLikeRow(
        selected = wifiSec.value == WifiSecurity.OPEN,
        title = tr("Ouvert — recommandé pour un hotspot", "Open — recommended for hotspots"),
        subtitle = tr(
            "Tout le monde se connecte au Wi-Fi ; c'est le portail (code PIN) qui donne l'accès Internet.",
            "Anyone joins; the portal grants Internet.",
        ),
        onSelect = { wifiSec.value = WifiSecurity.OPEN },
    )
    // The subtitle describes the state reported by audit.wifiOpen, so the user knows what KEEP
    // will preserve.
    WanLikeRow(
        selected = wifiSec.value == WifiSecurity.KEEP,
        title = tr("Garder la sécurité actuelle", "Keep current security"),
        subtitle = when (audit.wifiOpen) {
            true -> tr("Actuellement ouvert", "Currently open")
            false -> tr("Actuellement protégé par mot de passe", "Currently password-protected")
            // A null audit.wifiOpen leaves the subtitle empty.
            null -> ""
        },
        onSelect = { wifiSec.value = WifiSecurity.KEEP },
    )
    WanLikeRow(
        selected = wifiSec.value == WifiSecurity.WPA,
        title = tr("Protégé par mot de passe (WPA2/WPA3)", "Password-protected (WPA2/WPA3)"),
        subtitle = tr(
            "Réseau privé : bureau, maison, personnel",
            "Private network: office, home, staff",
        ),
        onSelect = { wifiSec.value = WifiSecurity.WPA },
    )
    // The password field appears only under WPA, but wifiPass keeps its text when another option
    // is chosen, so it reappears on switching back.
    if (wifiSec.value == WifiSecurity.WPA) {
        Field(
            wifiPass.value, tr("Mot de passe Wi-Fi (8 caractères min.)", "Wi-Fi password (8+ chars)"),
            onValueChange = { wifiPass.value = it.take(63) },
            masked = true,
        )
        // The warning shows for lengths 1 to 7 only: an empty field shows nothing, "abc" (3) shows
        // it, and 8 or more clears it; take(63) caps the upper end.
        if (wifiPass.value.length in 1..7) {
            Text(
                tr("8 caractères minimum", "8 characters minimum"),
                style = MaterialTheme.typography.bodySmall, color = ObteLinColors.error,
            )
        }
    }
    // This hint is shown for every security choice.
    Note(
        tr("Le Wi-Fi est modifié en DERNIER : si vous changez son nom ou sa sécurité, reconnectez votre téléphone au nouveau réseau à la fin.",
           "Wi-Fi is changed last: reconnect your phone afterwards."),
        ObteLinColors.cyan,
    )
}
