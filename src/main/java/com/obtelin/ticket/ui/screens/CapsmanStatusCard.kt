/*
 * Fills a column with three lines: an on/off headline from status, counts of access points and
 * clients, and a CAP-mode setup hint. status is a fixed value given at construction. aps and
 * clients are MutableState holders read during composition. So the counts recompose when those
 * lists change, while the headline changes only with a new instance.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.obtelin.ticket.data.wifi.CapsmanService
import com.obtelin.ticket.ui.i18n.Strings

internal class CapsmanStatusCard(
    private val status: CapsmanService.Status,
    private val aps: MutableState<List<CapsmanService.Ap>>,
    private val clients: MutableState<List<CapsmanService.Client>>,
) {
    @Composable
    fun ColumnScope.Content() {
        Text(
            if (status.enabled)
                Strings.tr("CAPsMAN actif · réseau « ${status.ssid} »", "CAPsMAN on")
            else
                Strings.tr("CAPsMAN arrêté", "CAPsMAN off"),
            fontWeight = FontWeight.Bold,
        )
        // Counts are plain list sizes, so empty lists read "0 AP(s) · 0 client(s)". The "(s)"
        // suffix avoids choosing between singular and plural.
        Text(
            Strings.tr(
                "${aps.value.size} point(s) d'accès · ${clients.value.size} client(s)",
                "${aps.value.size} AP(s) · ${clients.value.size} client(s)"
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            Strings.tr(
                "Sur chaque point d'accès : mode CAP activé (bouton mode ou « /interface wireless cap set enabled=yes »), relié au même réseau que ce routeur.",
                "On each AP enable CAP mode."
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
