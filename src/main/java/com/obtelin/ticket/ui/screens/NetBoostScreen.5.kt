/*
 * Renders a card that lets the user set download and upload rates and a shaping profile, then turn
 * the connection booster on, update it, or turn it off. The rate fields start from the current
 * status, or from Starlink presets when the diagnosis reports that ISP, and are reset whenever
 * `status` changes. Each button hands a suspend block to `act`, which runs it and receives a
 * String; `busy` disables the buttons while a call is in progress. `nb` is only called inside
 * those blocks, so the `NetBoost` instance is fetched at click time rather than during
 * composition.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obtelin.ticket.data.boost.BoostStatus
import com.obtelin.ticket.data.boost.Isp
import com.obtelin.ticket.data.boost.NetBoost
import com.obtelin.ticket.data.boost.NetDiagnosis
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors

// ───────────────────── NetBoost (debit + latence basse, fair-share) ─────────────────────

@Composable
private fun BoosterCard(
    status: BoostStatus?,
    diag: NetDiagnosis?,
    busy: Boolean,
    act: (suspend () -> String) -> Unit,
    nb: () -> NetBoost,
) {
    // Valeurs initiales : débit mesuré / 0.9, sinon préréglage Starlink
    var down by remember(status) { mutableStateOf(status?.downMbps?.let { (it / 0.9).toInt().toString() }
        ?: if (diag?.isp == Isp.STARLINK) "120" else "") }
    // Both fields divide the measured rate by 0.9 and then truncate: a measured 108 down gives 120
    // and a measured 13.5 up gives 15. Because `remember(status)` is keyed on status, any new
    // status discards what the user has typed.
    var up by remember(status) { mutableStateOf(status?.upMbps?.let { (it / 0.9).toInt().toString() }
        ?: if (diag?.isp == Isp.STARLINK) "15" else "") }
    // This is not keyed on status, so the chosen profile survives status refreshes and always
    // starts at 0.90.
    var shaping by remember { mutableStateOf(0.90) }
    // The border is the success color only when status reports active, including while status is
    // null.
    JpCard(border = BorderStroke(1.dp, if (status?.active == true) ObteLinColors.success else ObteLinColors.MagentaBright)) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                if (status?.active == true) "🚀 Booster actif — ${status.kind}"
                else Strings.tr("🚀 Booster de connexion", "🚀 Connection booster"),
                fontWeight = FontWeight.Bold, fontSize = 17.sp,
            )
            Text(
                Strings.tr(
                    "Latence basse même quand un client télécharge, partage équitable par appareil, " +
                        "priorité aux appels et aux jeux, envois TikTok sans blocage.",
                    "Low latency under load, fair sharing per device, calls & games first.",
                ),
                color = Color.Gray, fontSize = 12.sp,
            )
            // Préréglage Starlink + champs débit
            val presets = NetBoost.STARLINK_PRESETS
            // A preset shows as selected only when its truncated integers match the field text
            // exactly, so a typed "120.0" matches nothing. Picking one overwrites both fields.
            Pick(
                presets,
                { p -> p.second.first.toInt().toString() == down && p.second.second.toInt().toString() == up },
                { p -> p.first + " (${p.second.first.toInt()}/${p.second.second.toInt()})" },
            ) { p -> down = p.second.first.toInt().toString(); up = p.second.second.toInt().toString() }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = down, onValueChange = { down = it.filter { c -> c.isDigit() || c == '.' }.take(6) },
                    label = { Text("⬇ Down Mbps") }, singleLine = true, modifier = Modifier.weight(1f),
                )
                OutlinedTextField(
                    value = up, onValueChange = { up = it.filter { c -> c.isDigit() || c == '.' }.take(6) },
                    label = { Text("⬆ Up Mbps") }, singleLine = true, modifier = Modifier.weight(1f),
                )
            }
            // Profil de shaping : fraction du débit appliquée
            val shapeOpts = listOf(0.85, 0.90, 0.95)
            // Exact Double equality holds here because `shaping` is only ever assigned from these
            // same literals.
            Pick(
                shapeOpts,
                { it == shaping },
                { when (it) { 0.85 -> "Latence min."; 0.90 -> "Équilibré"; else -> "Débit max." } },
                ObteLinColors.Cyan,
            ) { shaping = it }
            // These values are re-parsed on every recomposition, so the enabled state and the
            // click payload always reflect the current text.
            val downV = down.toDoubleOrNull(); val upV = up.toDoubleOrNull()
            JpPrimaryButton(
                text = if (status?.active == true) Strings.tr("Mettre à jour", "Update") else Strings.tr("🚀 Activer le booster", "🚀 Enable booster"),
                onClick = { act { nb().activate(NetBoost.Prefs(downV, upV, shapeFraction = shaping)) } },
                enabled = !busy && downV != null && upV != null && downV > 0 && upV > 0,
            )
            // The disable button exists only while the booster is reported active.
            if (status?.active == true) {
                OutlinedButton(onClick = { act { nb().deactivate() } },
                    enabled = !busy) { Text(Strings.tr("Désactiver", "Disable")) }
            }
        }
    }
}
