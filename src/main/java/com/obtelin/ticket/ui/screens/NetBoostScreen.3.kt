/*
 * Renders the router diagnosis as one card: a headline and border set by the problem count, a
 * fix-all button for checks that can be repaired automatically, and one tinted row per check with
 * its rules and a per-check action. Every repair is built by an action builder from the nb
 * provider and handed to act as a suspend block that returns a String. The caller runs that block
 * and handles its result. While busy is true, those action buttons are disabled.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obtelin.ticket.data.boost.CheckState
import com.obtelin.ticket.data.boost.NetBoost
import com.obtelin.ticket.data.boost.NetDiagnosis
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors

// Diagnosis card: a summary of the router checks, the fix-all button, and one
// block per check with its rules and its fix button.
@Composable
private fun DiagnosisCard(
    diagnosis: NetDiagnosis,
    busy: Boolean,
    act: (suspend () -> String) -> Unit,
    nb: () -> NetBoost,
    onBoost: () -> Unit,
) {
    // Only checks whose fix is dns, doh or mss and whose state is not OK count as fixable, so a
    // boost check never joins fix-all. For example, mss WARN, dns OK and boost WARN leave one
    // fixable check, and the button reads Fix all (1).
    val fixable = diagnosis.checks.filter { d ->
        d.fix in setOf("mss", "dns", "doh") && d.state != CheckState.OK
    }
    // The border is green only when problems is zero and amber otherwise. It uses the diagnosis
    // count rather than fixable, so the headline number and the fix-all number can differ.
    JpCard(border = BorderStroke(1.dp, if (diagnosis.problems == 0) ObteLinColors.success else ObteLinColors.amber)) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                if (diagnosis.problems == 0) Strings.tr("Connexion bien réglée", "Well tuned")
                else Strings.tr("${diagnosis.problems} point(s) à améliorer", "${diagnosis.problems} item(s) to improve"),
                fontSize = 16.sp, fontWeight = FontWeight.Bold,
            )
            // A blank WAN address is shown as a question mark, so the line always keeps its three
            // parts.
            Text(
                "${diagnosis.isp.label} · ${diagnosis.wanIp.ifBlank { "?" }} · RouterOS ${diagnosis.version}",
                color = Color.Gray, fontSize = 12.sp,
            )
            // The fix-all button is left out entirely when nothing is fixable, rather than shown
            // disabled.
            if (fixable.isNotEmpty()) {
                JpPrimaryButton(
                    Strings.tr("✨ Tout corriger (${fixable.size})", "✨ Fix all (${fixable.size})"),
                    onClick = { act(fixAllAction(nb, fixable)) }, enabled = !busy,
                )
            }
            diagnosis.checks.forEach { d ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(sColor(d.state).copy(alpha = 0.08f))
                        .padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The dot and the row tint share sColor, with the row drawn at 8% opacity.
                    Box(Modifier.size(10.dp).clip(CircleShape).background(sColor(d.state)))
                    Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                        Text(d.title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Text(d.detail, color = Color.Gray, fontSize = 12.sp)
                        d.rules.forEach { r ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("• ${r.summary}", Modifier.weight(1f), fontSize = 12.sp)
                                // Managed rules get no button; every other rule passes itself to
                                // applyRuleAction, and the result goes through act.
                                if (!r.managed) {
                                    TextButton(onClick = { act(applyRuleAction(nb, r)) }, enabled = !busy) {
                                        Text(Strings.tr("Ignorer", "Ignore"), fontSize = 11.sp)
                                    }
                                }
                            }
                        }
                    }
                    // The per-check button appears whatever the check's state, so an OK dns check
                    // still shows Fix. The boost button calls onBoost directly, bypassing act, and
                    // stays enabled while busy. Any other fix value shows no button.
                    when (d.fix) {
                        "dns" -> TextButton(onClick = { act(fixDnsAction(nb)) }, enabled = !busy) {
                            Text(Strings.tr("Corriger", "Fix"), fontSize = 12.sp)
                        }
                        "doh" -> TextButton(onClick = { act(fixDohAction(nb)) }, enabled = !busy) {
                            Text(Strings.tr("Corriger", "Fix"), fontSize = 12.sp)
                        }
                        "mss" -> TextButton(onClick = { act(fixMssAction(nb)) }, enabled = !busy) {
                            Text(Strings.tr("Corriger", "Fix"), fontSize = 12.sp)
                        }
                        "boost" -> TextButton(onClick = onBoost) {
                            Text(Strings.tr("Réglage", "Tune"), fontSize = 12.sp)
                        }
                        else -> {}
                    }
                }
            }
        }
    }
}
