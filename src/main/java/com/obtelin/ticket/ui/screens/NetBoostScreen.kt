/*
 * Small building blocks for a Compose screen: a color for each check state, a byte-size formatter,
 * a tinted note box and a generic chip picker. The picker holds no state, so its caller owns the
 * selection.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obtelin.ticket.data.boost.CheckState
import com.obtelin.ticket.ui.theme.ObteLinColors
import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.boost.BoostStatus
import com.obtelin.ticket.data.boost.NetBoost
import com.obtelin.ticket.data.boost.NetDiagnosis
import com.obtelin.ticket.data.boost.Probe
import com.obtelin.ticket.data.boost.SmartTunnel
import com.obtelin.ticket.data.boost.TunnelStatus
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.security.routerOps
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.i18n.Strings
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.remember
import com.obtelin.ticket.ui.i18n.Strings.tr
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.obtelin.ticket.data.boost.Isp
import androidx.compose.runtime.State
import com.obtelin.ticket.data.boost.TunnelWhat
import com.obtelin.ticket.data.boost.WgConf

// ═══════════════════════════════════════════════════════════════
// MINIS
// ═══════════════════════════════════════════════════════════════

private fun sColor(state: CheckState) = when (state) {
    // The when has no else branch, so adding a CheckState value means adding its color here.
    CheckState.OK -> ObteLinColors.success
    CheckState.WARN -> ObteLinColors.amber
    CheckState.BAD -> ObteLinColors.error
    CheckState.INFO -> ObteLinColors.cyan
}

/** Formats a byte count as Go (one decimal), Mo or Ko. */
internal fun human(bytes: Long): String = when {
    // Keeps one decimal by truncating: 1610612736 bytes times 10, divided by 2^30, gives 15, and
    // 15 / 10.0 prints 1.5 Go.
    bytes >= (1L shl 30) -> "${bytes * 10 / (1L shl 30) / 10.0} Go"
    // Integer division truncates, so 1.9 MiB shows as 1 Mo, and fewer than 1024 bytes show as 0
    // Ko.
    bytes >= (1L shl 20) -> "${bytes / (1L shl 20)} Mo"
    else -> "${bytes / (1L shl 10)} Ko"
}

/** Note/info box with a colored tint. */
@Composable
internal fun Note(text: String, color: Color) {
    // Clip comes before background so the tint has rounded corners, and padding comes after it so
    // the padding sits inside the tint.
    Text(
        text, modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .background(color.copy(alpha = 0.13f)).padding(12.dp), fontSize = 13.sp
    )
}

/** A selectable FlowRow of choices. */
@Composable
internal fun <T> Pick(
    options: List<T>, selected: (T) -> Boolean, label: (T) -> String,
    color: Color = ObteLinColors.magentaBright, onPick: (T) -> Unit
) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Each chip's checked state comes only from selected(o), so onPick must change what
        // selected reads, or the chip will not toggle.
        for (o in options) FilterChip(selected(o), { onPick(o) }, { Text(label(o)) },
            colors = FilterChipDefaults.filterChipColors(selectedContainerColor = color.copy(alpha = 0.25f)))
    }
}

/*
 * Keeps a network boost screen's Compose state in step with the router. runAction runs one user
 * action at a time, guarded by a busy flag: it shows the action's text or error as a message, then
 * refreshes the diagnosis, boost status and tunnel status. NetBoost and SmartTunnel are rebuilt
 * from the repository on every call rather than kept.
 */
/**
 * A new instance is built per call, so nothing carries over between the three reload calls.
 */
internal fun netBoost(repository: RouterRepository): NetBoost = NetBoost(routerOps(repository))

internal fun smartTunnel(repository: RouterRepository): SmartTunnel =
    SmartTunnel(routerOps(repository))

private fun readInt(state: MutableState<Int>): Int = state.value
private fun writeInt(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readDiagnosis(state: MutableState<NetDiagnosis?>): NetDiagnosis? = state.value
private fun readBoostStatus(state: MutableState<BoostStatus?>): BoostStatus? = state.value
private fun readTunnelStatus(state: MutableState<TunnelStatus?>): TunnelStatus? = state.value
private fun readProbes(state: MutableState<List<Probe>>): List<Probe> = state.value
private fun readBusy(state: MutableState<Boolean>): Boolean = state.value
private fun writeBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readActive(state: MutableState<Boolean>): Boolean = state.value
private fun writeActive(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readMessage(state: MutableState<Pair<String, Boolean>?>): Pair<String, Boolean>? = state.value
private fun readSelection(state: MutableState<Set<String>>): Set<String> = state.value

// Each failed call writes back the value the state already holds.
internal suspend fun reload(
    repository: RouterRepository,
    diagnosisState: MutableState<NetDiagnosis?>,
    boostState: MutableState<BoostStatus?>,
    tunnelState: MutableState<TunnelStatus?>
) {
    // Each call is caught on its own, so one failing still lets the later ones run.
    setDiagnosis(diagnosisState, runCatching { netBoost(repository).examine() }.getOrElse { readDiagnosis(diagnosisState) })
    setBoostStatus(boostState, runCatching { netBoost(repository).status() }.getOrElse { readBoostStatus(boostState) })
    setTunnelStatus(tunnelState, runCatching { smartTunnel(repository).status() }.getOrElse { readTunnelStatus(tunnelState) })
}

@Suppress("LongParameterList")
internal fun runAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<Pair<String, Boolean>?>,
    repository: RouterRepository,
    diagnosisState: MutableState<NetDiagnosis?>,
    boostState: MutableState<BoostStatus?>,
    tunnelState: MutableState<TunnelStatus?>,
    block: suspend () -> String
) {
    // Returns at once while an earlier action is still running, so a repeated tap cannot start a
    // second block.
    if (readActive(busy)) return
    writeActive(busy, true)
    // Clears the old result before the new action starts.
    setMessage(message, null)
    scope.launch {
        // The Boolean marks success, and a failure with no message shows "erreur".
        runCatching { block() }.onSuccess { setMessage(message, it to true) }
            .onFailure { setMessage(message, (it.message ?: "erreur") to false) }
        // Reload runs after both success and failure, and its errors are swallowed so the flag
        // below is always cleared.
        runCatching { reload(repository, diagnosisState, boostState, tunnelState) }
        writeActive(busy, false)
    }
}

/*
 * Renders the router diagnosis as one card: a headline and border set by the problem count, a
 * fix-all button for checks that can be repaired automatically, and one tinted row per check with
 * its rules and a per-check action. Every repair is built by an action builder from the nb
 * provider and handed to act as a suspend block that returns a String. The caller runs that block
 * and handles its result. While busy is true, those action buttons are disabled.
 */
// Diagnosis card: a summary of the router checks, the fix-all button, and one
// block per check with its rules and its fix button.
@Composable
internal fun DiagnosisCard(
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
                    onClick = { act(DiagnosisCardFixes(nb, fixable)::invoke) }, enabled = !busy,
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
                                    TextButton(onClick = { act(DiagnosisCardDisableRule(nb, r)::invoke) }, enabled = !busy) {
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
                        "dns" -> TextButton(onClick = { act(DiagnosisCardFixDns(nb)::invoke) }, enabled = !busy) {
                            Text(Strings.tr("Corriger", "Fix"), fontSize = 12.sp)
                        }
                        "doh" -> TextButton(onClick = { act(DiagnosisCardSetDoh(nb)::invoke) }, enabled = !busy) {
                            Text(Strings.tr("Corriger", "Fix"), fontSize = 12.sp)
                        }
                        "mss" -> TextButton(onClick = { act(DiagnosisCardFixMss(nb)::invoke) }, enabled = !busy) {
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

/*
 * Shows a card where the user runs a site-reachability test from the router, displays each probe
 * result as a chip, and, if remote sites fail, offers fixes. The probe list and diagnosis come in
 * as parameters, and every action goes back out through callbacks: onRun starts the test, act runs
 * a suspend NetBoost action, and onTunnel receives the set of tunnel keys. nb is called only when
 * needed to get the NetBoost instance.
 */
/**
 * probing shows a spinner and disables the test button; busy disables the test and DoH buttons but
 * not the tunnel button.
 */
@Composable
internal fun ProbeCard(d: NetDiagnosis, probes: List<Probe>, probing: Boolean, busy: Boolean, onRun: () -> Unit,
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
                        val doh = remember(act, nb) { { act { nb().setDoh(true) } } }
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

/*
 * Renders a card that lets the user set download and upload rates and a shaping profile, then turn
 * the connection booster on, update it, or turn it off. The rate fields start from the current
 * status, or from Starlink presets when the diagnosis reports that ISP, and are reset whenever
 * `status` changes. Each button hands a suspend block to `act`, which runs it and receives a
 * String; `busy` disables the buttons while a call is in progress. `nb` is only called inside
 * those blocks, so the `NetBoost` instance is fetched at click time rather than during
 * composition.
 */
// ───────────────────── NetBoost (debit + latence basse, fair-share) ─────────────────────

@Composable
internal fun BoosterCard(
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
                    value = down, onValueChange = { down = it.replace(',', '.').filter { c -> c.isDigit() || c == '.' }.take(6) },
                    label = { Text("⬇ Down Mbps") }, singleLine = true, modifier = Modifier.weight(1f),
                )
                OutlinedTextField(
                    value = up, onValueChange = { up = it.replace(',', '.').filter { c -> c.isDigit() || c == '.' }.take(6) },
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
                onClick = { act(BoosterCardBoost(nb, downV, upV, mutableStateOf(shaping))::invoke) },
                enabled = !busy && downV != null && upV != null && downV > 0 && upV > 0,
            )
            // The disable button exists only while the booster is reported active.
            if (status?.active == true) {
                OutlinedButton(onClick = { act(BoosterCardRemoveBoost(nb)::invoke) },
                    enabled = !busy) { Text(Strings.tr("Désactiver", "Disable")) }
            }
        }
    }
}

/*
 * Wraps reads and writes of Compose state holders in small top-level functions, so screen code
 * reaches each value through one accessor per kind of value. Setters assign a whole new value to
 * the holder instead of changing a set or list in place. parseTunnelInput keeps three holders in
 * step: the raw tunnel text, the parsed config and the error message are written together on every
 * edit. Internal accessors are visible across the module, and private ones only inside this file.
 */
/**
 * Reading value inside a composable registers the read, so that caller recomposes when the holder
 * changes.
 */
private fun readTunnelText(state: MutableState<String>) = state.value
private fun readTunnelConf(state: MutableState<WgConf?>) = state.value
private fun readTunnelError(state: MutableState<String?>) = state.value
internal fun readTunnelWhat(state: MutableState<TunnelWhat>) = state.value
internal fun readTunnelSelected(state: MutableState<Set<String>>) = state.value
private fun readTunnelOptions(state: MutableState<List<String>>) = state.value
internal fun readTunnelExcluded(state: MutableState<Set<String>>) = state.value
internal fun readTunnelFlag(state: MutableState<Boolean>) = state.value
private fun setTunnelFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readCurrentText(loaded: State<String>) = loaded.value
private fun setDiagnosis(state: MutableState<NetDiagnosis?>, value: NetDiagnosis?) { state.value = value }
private fun setBoostStatus(state: MutableState<BoostStatus?>, value: BoostStatus?) { state.value = value }
private fun setTunnelStatus(state: MutableState<TunnelStatus?>, value: TunnelStatus?) { state.value = value }
internal fun setProbes(state: MutableState<List<Probe>>, value: List<Probe>) { state.value = value }
/**
 * Passing null clears the shown result.
 */
private fun setMessage(state: MutableState<Pair<String, Boolean>?>, value: Pair<String, Boolean>?) { state.value = value }
private fun setSelectedKeys(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }
private fun setBoosterInput(state: MutableState<String>, value: String) { state.value = value }
private fun setBoosterName(state: MutableState<String>, value: String) { state.value = value }
private fun setTunnelText(state: MutableState<String>, value: String) { state.value = value }
private fun setTunnelConf(state: MutableState<WgConf?>, value: WgConf?) { state.value = value }
private fun setTunnelError(state: MutableState<String?>, value: String?) { state.value = value }
private fun setTunnelWhat(state: MutableState<TunnelWhat>, value: TunnelWhat) { state.value = value }
private fun setTunnelSelected(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }
private fun setTunnelOptions(state: MutableState<List<String>>, value: List<String>) { state.value = value }
private fun setTunnelExcluded(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }

// Stores the raw text and parses it into a config; a failed parse keeps its message as the error.
private fun parseTunnelInput(
    text: MutableState<String>,
    conf: MutableState<WgConf?>,
    err: MutableState<String?>,
    value: String,
) {
    // The text is stored before parsing, so the field keeps what was typed even when parsing
    // fails.
    text.value = value
    // Blank input, such as three spaces, clears both config and error and never reaches the
    // parser. Otherwise runCatching turns any exception from SmartTunnel.parse into a null config,
    // and the error may still be null if the exception carries no message.
    if (value.isBlank()) {
        conf.value = null
        err.value = null
    } else runCatching { SmartTunnel.parse(value) }
        .onSuccess { conf.value = it; err.value = null }
        .onFailure { conf.value = null; err.value = it.message }
}
