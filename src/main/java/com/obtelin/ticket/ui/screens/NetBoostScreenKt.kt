/*
 * Shows the active router's network state on one scrolling screen with three tabs: a diagnosis, a
 * booster and a VPN tunnel. It gets a RouterRepository from Koin and keeps every result in its own
 * MutableState holder. The holders themselves, not their values, go to the reload, action and
 * probe helpers, so those helpers can publish results and toggle busy or probing directly. A
 * reload runs each time the router changes. Tunnel status is polled while the tunnel tab is open,
 * and a status strip above the tabs shows the latest values.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obtelin.ticket.data.boost.BoostStatus
import com.obtelin.ticket.data.boost.Isp
import com.obtelin.ticket.data.boost.NetDiagnosis
import com.obtelin.ticket.data.boost.Probe
import com.obtelin.ticket.data.boost.TunnelStatus
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import kotlinx.coroutines.delay
import org.koin.compose.currentKoinScope

/**
 * All state is held with remember, so it is kept across recompositions but built again whenever
 * the screen leaves composition.
 */
@Composable
fun NetBoostScreen() {
    val scope = currentKoinScope()
    // Keyed on the Koin scope, so the repository is looked up once per scope and not on every
    // recomposition.
    val repo = remember(scope) { scope.get<RouterRepository>() }
    val appScope = rememberCoroutineScope()
    // Collecting the router id as State makes both LaunchedEffects below restart when the active
    // router changes.
    val routerId by repo.activeRouterId.collectAsState()
    // Tab index: 0 is the diagnosis, 1 the booster and 2 the tunnel, matching the Pick labels and
    // the when branches.
    var tab by remember { mutableStateOf(0) }

    // Les états eux-mêmes sont transmis aux fonctions de rechargement et d'action
    val diagState = remember { mutableStateOf<NetDiagnosis?>(null) }
    // The delegated reads are for display; writes from helpers go through the holder declared just
    // above.
    val diag by diagState
    val boostState = remember { mutableStateOf<BoostStatus?>(null) }
    val boost by boostState
    val tstatState = remember { mutableStateOf<TunnelStatus?>(null) }
    var tstat by tstatState
    val probesState = remember { mutableStateOf<List<Probe>>(emptyList()) }
    var probes by probesState
    val probingState = remember { mutableStateOf(false) }
    val probing by probingState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // The text is paired with a success flag; true picks the success colour and false the error
    // colour.
    val msgState = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    val msg by msgState
    // Stays null until ProbeCard hands over a category set, which then goes to TunnelCard as its
    // defaults.
    var tunnelCats by remember { mutableStateOf<Set<String>?>(null) }

    // Chargement au changement de routeur
    LaunchedEffect(routerId) {
        // While busy is true, a spinner replaces the refresh button and tunnel polling is skipped.
        busy = true
        // Clears probe results left over from the previous router.
        probes = emptyList()
        // Failures are swallowed so that busy is always reset on the next line, even when the
        // reload throws.
        runCatching { NetBoostScreenReload(repo, diagState, boostState, tstatState) }
        busy = false
    }

    // Polling du statut tunnel pendant que l'onglet est ouvert
    LaunchedEffect(routerId, tab) {
        // The tab value read here is fixed for this run of the effect, but the effect is keyed on
        // tab. Leaving tab 2 cancels the loop at its delay, and any other tab never enters it.
        while (tab == 2) {
            // The delay comes before the first poll, so the first refresh lands 8 s after the tab
            // opens; until then the value from the reload is shown.
            delay(8_000L)
            // Skips polling while an action or reload is running, so a poll result cannot land in
            // the middle of that work.
            if (!busy) {
                // On failure getOrDefault keeps the previous status rather than clearing it.
                tstat = runCatching { NetBoostScreenTun(repo).status() }.getOrDefault(tstat)
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.md),
    ) {
        JpScreenHeader(
            title = Strings.tr("Internet, Starlink & VPN", "Internet, Starlink & VPN"),
            subtitle = Strings.tr(
                "Connexion rapide et équitable, TikTok qui publie, VPN qui tiennent, tunnel pour ce que le fournisseur bloque.",
                "Fast fair connection, TikTok uploads, working VPNs, a tunnel for what the ISP blocks.",
            ),
            actions = {
                if (busy) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    TextButton(onClick = {
                        NetBoostScreenAct(appScope, busyState, msgState, repo, diagState, boostState, tstatState) {
                            Strings.tr("Actualisé", "Refreshed")
                        }
                    }) { Text("Relancer") }
                }
            },
        )

        // ── Bandeau d'état (visible sur tous les onglets) ───────
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keeps the text before " (", so a label "Starlink (sat)" shows as "Starlink"; "…" is
            // shown until a diagnosis arrives.
            val ispLabel = diag?.isp?.label?.substringBefore(" (") ?: "…"
            val rttLabel = diag?.latencyMs?.let { "$it ms" } ?: "—"
            listOf(
                Triple(ispLabel, Strings.tr("Connexion", "Link"),
                    if (diag?.isp == Isp.STARLINK) ObteLinColors.cyan else Color.Unspecified),
                Triple(rttLabel, Strings.tr("Latence", "Latency"),
                    if ((diag?.latencyMs ?: 0L) > 150L) ObteLinColors.amber else ObteLinColors.success),
                Triple(if (boost?.active == true) "ON" else "OFF", "Booster",
                    if (boost?.active == true) ObteLinColors.success else Color.Gray),
                Triple(
                    when {
                        // Shows "—" when the tunnel is not installed or the status is unknown,
                        // "ON" when it is installed and up, and "…" when it is installed but down.
                        tstat?.installed != true -> "—"
                        tstat?.up == true -> "ON"
                        else -> "…"
                    }, "VPN",
                    if (tstat?.up == true) ObteLinColors.success else Color.Gray),
            ).forEach { (value, label, color) ->
                Column(
                    Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.Gray.copy(alpha = 0.1f))
                        .padding(8.dp),
                ) {
                    // One line only, so long values do not make one tile taller than the others.
                    Text(value, color = color, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                    Text(label, color = Color.Gray, fontSize = 10.sp)
                }
            }
        }

        // The arguments are the options, the predicate marking the selected option, the label for
        // each index, and the handler called on selection.
        Pick(listOf(0, 1, 2), { it == tab }, { listOf("① Diagnostic", "② Booster", "③ Tunnel VPN")[it] }) { tab = it }

        msg?.let { (text, ok) ->
            Note(text, if (ok) ObteLinColors.success else ObteLinColors.error)
        }

        when (tab) {
            0 -> {
                // Copied to a local so the null check smart-casts it for the cards below.
                val d = diag
                if (d == null) {
                    Text(Strings.tr("Analyse de la connexion…", "Analysing…"), color = Color.Gray)
                } else {
                    DiagnosisCard(
                        diagnosis = d,
                        busy = busy,
                        onRun = { NetBoostScreenAct(appScope, busyState, msgState, repo, diagState, boostState, tstatState, it) },
                        onNet = { NetBoostScreenNb(repo) },
                        onDone = { tab = 1 },
                    )
                    // onCats stores the chosen categories before switching tabs, so TunnelCard
                    // already has them as its defaults when it appears.
                    ProbeCard(
                        diagnosis = d,
                        probes = probes,
                        busy = busy,
                        probing = probing,
                        onProbe = { NetBoostScreenRunProbes(appScope, probingState, repo, probesState) },
                        onRun = { NetBoostScreenAct(appScope, busyState, msgState, repo, diagState, boostState, tstatState, it) },
                        onNb = { NetBoostScreenNb(repo) },
                        onCats = { tunnelCats = it; tab = 2 },
                    )
                }
            }
            // Shown even while status and diagnosis are still null; BoosterCard takes both as
            // nullable.
            1 -> BoosterCard(
                status = boost,
                diagnosis = diag,
                busy = busy,
                onRun = { NetBoostScreenAct(appScope, busyState, msgState, repo, diagState, boostState, tstatState, it) },
                onBoost = { NetBoostScreenNb(repo) },
            )
            else -> TunnelCard(
                repo = repo,
                status = tstat,
                v7 = diag?.v7,
                busy = busy,
                defaultCats = tunnelCats,
                onRun = { NetBoostScreenAct(appScope, busyState, msgState, repo, diagState, boostState, tstatState, it) },
                onTunnel = { NetBoostScreenTun(repo) },
            )
        }
    }
}
