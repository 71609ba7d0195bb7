/*
 * Shows a card where the user runs a site-reachability test from the router, displays each probe
 * result as a chip, and, if remote sites fail, offers fixes. The probe list and diagnosis come in
 * as parameters, and every action goes back out through callbacks: onRun starts the test, act runs
 * a suspend NetBoost action, and onTunnel receives the set of tunnel keys. nb is called only when
 * needed to get the NetBoost instance.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obtelin.ticket.data.boost.NetBoost
import com.obtelin.ticket.data.boost.NetDiagnosis
import com.obtelin.ticket.data.boost.Probe
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.i18n.Strings.tr
import com.obtelin.ticket.ui.theme.ObteLinColors

/**
 * probing shows a spinner and disables the test button; busy disables the test and DoH buttons but
 * not the tunnel button.
 */
@Composable
private fun ProbeCard(d: NetDiagnosis, probes: List<Probe>, probing: Boolean, busy: Boolean, onRun: () -> Unit,
                      act: (suspend () -> String) -> Unit, nb: () -> NetBoost, onTunnel: (Set<String>) -> Unit) {
    JpCard(border = BorderStroke(1.dp, ObteLinColors.cyan)) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(tr("Test des sites depuis le routeur", "Site test from the router"),
                fontWeight = FontWeight.Bold, fontSize = 16.sp)
            Text(tr(
                "Le routeur ouvre lui-même TikTok, YouTube, WhatsApp et les sites des VPN : on sait si le blocage vient du fournisseur ou d'ici.",
                "The router itself opens TikTok, YouTube, WhatsApp and VPN sites."),
                color = Color.Gray, fontSize = 12.sp)
            OutlinedButton(
                onClick = onRun, enabled = !probing && !busy
            ) {
                if (probing) { CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp); Spacer(Modifier.size(8.dp)) }
                Text(if (probes.isEmpty()) tr("Tester ces sites maintenant", "Test these sites now")
                     else tr("Relancer le test", "Run again"))
            }
            if (probes.isNotEmpty()) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    probes.forEach { p -> ProbeChip(p) }
                }
                val nbV = nb()
                // The rules passed in come from the diagnosis check with id "own", or an empty
                // list when that check or its rules are absent.
                val interp = nbV.interpret(probes, d.checks.firstOrNull { it.id == "own" }?.rules.orEmpty())
                // The first probe is the reference and the rest are remote sites; e.g. [reference
                // ok, TikTok failed, YouTube ok] gives blockedRemote = [TikTok] and an amber note.
                val remote = probes.drop(1)
                val blockedRemote = remote.filter { !it.ok }
                Note(interp, if (blockedRemote.isEmpty()) ObteLinColors.success else ObteLinColors.amber)
                // Fixes are offered only when the reference probe succeeded, so the router reaches
                // the network while specific sites fail.
                if (blockedRemote.isNotEmpty() && probes.firstOrNull()?.ok == true) {
                    if (d.v7 && d.checks.any { it.id == "doh" }) {
                        // Keyed on act and nb, so the click lambda keeps its identity across
                        // recompositions until those callbacks change.
                        val doh = remember(act, nb) { { act { nb().enableDoh() } } }
                        OutlinedButton(doh, enabled = !busy) {
                            DohButtonLabel()
                        }
                    }
                    // Clés de tunnel selon les sites bloqués ; TikTok par défaut
                    val route = remember(onTunnel, blockedRemote) {
                        { val keys = blockedRemote.mapNotNull {
                                // The first matching substring wins; e.g. a blocked "YouTube" and
                                // a blocked "VPN sites" give {"youtube", "vpnapps"}, and names
                                // matching nothing are dropped.
                                when {
                                    "TikTok" in it.name -> "tiktok"; "YouTube" in it.name -> "youtube"
                                    "WhatsApp" in it.name -> "whatsapp"; "VPN" in it.name -> "vpnapps"
                                    else -> null } }.toSet()
                          onTunnel(keys.ifEmpty { setOf("tiktok") }) }
                    }
                    JpPrimaryButton(
                        tr("Faire passer ces sites par le tunnel VPN →", "Route these sites through the VPN →"),
                        route
                    )
                }
            }
        }
    }
}
