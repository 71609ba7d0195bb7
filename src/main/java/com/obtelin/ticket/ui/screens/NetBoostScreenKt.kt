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
import kotlinx.coroutines.isActive
import org.koin.compose.currentKoinScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import com.obtelin.ticket.data.boost.SmartTunnel
import com.obtelin.ticket.data.boost.TunnelWhat
import com.obtelin.ticket.data.boost.WgConf
import com.obtelin.ticket.data.security.routerOps
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpPrimaryButton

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
        // Failures are swallowed so that busy is always reset, even when the reload throws; reload
        // catches each call itself, so a router that did not answer leaves no diagnosis, and that
        // is shown as a message.
        runCatching { reload(repo, diagState, boostState, tstatState) }
        if (isActive && diagState.value == null) msgState.value = Strings.tr("Routeur injoignable", "Router unreachable") to false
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
                tstat = runCatching { smartTunnel(repo).status() }.getOrDefault(tstat)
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
                        runAction(appScope, busyState, msgState, repo, diagState, boostState, tstatState) {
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
                        act = { runAction(appScope, busyState, msgState, repo, diagState, boostState, tstatState, it) },
                        nb = { netBoost(repo) },
                        onBoost = { tab = 1 },
                    )
                    // onCats stores the chosen categories before switching tabs, so TunnelCard
                    // already has them as its defaults when it appears.
                    ProbeCard(
                        d = d,
                        probes = probes,
                        busy = busy,
                        probing = probing,
                        onRun = { NetBoostScreenRunProbes(appScope, probingState, repo, probesState) },
                        act = { runAction(appScope, busyState, msgState, repo, diagState, boostState, tstatState, it) },
                        nb = { netBoost(repo) },
                        onTunnel = { tunnelCats = it; tab = 2 },
                    )
                }
            }
            // Shown even while status and diagnosis are still null; BoosterCard takes both as
            // nullable.
            1 -> BoosterCard(
                status = boost,
                diag = diag,
                busy = busy,
                act = { runAction(appScope, busyState, msgState, repo, diagState, boostState, tstatState, it) },
                nb = { netBoost(repo) },
            )
            else -> TunnelCard(
                repo = repo,
                st = tstat,
                v7 = diag?.v7,
                busy = busy,
                initialCats = tunnelCats,
                act = { runAction(appScope, busyState, msgState, repo, diagState, boostState, tstatState, it) },
                tun = { smartTunnel(repo) },
            )
        }
    }
}

/*
 * Renders the smart-tunnel panel, which lets the user paste a WireGuard configuration, choose what
 * traffic and which hotspot plans use the tunnel, and install it on the router. When a tunnel is
 * already installed, it also shows its live status. TunnelCard keeps the form state in remembered
 * Compose state, parses pasted text into a WgConf as it changes, and loads plan names from the
 * active router each time it changes. Every router action is wrapped in the caller's act callback and runs on the
 * SmartTunnel that tun() returns. busy and v7 come from the caller and gate which buttons are
 * enabled.
 */
/**
 * Draws an optional status card and then the configuration form, passing reapply, remove and
 * install to act as suspend lambdas that return a String. what and fallback are keyed on the
 * matching status field, so their local edits reset only when that field changes. cats is keyed on
 * both the status categories and initialCats.
 */
@Composable
private fun TunnelCard(
    repo: RouterRepository,
    st: TunnelStatus?,
    v7: Boolean?,
    busy: Boolean,
    initialCats: Set<String>?,
    act: (suspend () -> String) -> Unit,
    tun: () -> SmartTunnel,
) {
    val clip = LocalClipboardManager.current
    var text by remember { mutableStateOf("") }
    var conf by remember { mutableStateOf<WgConf?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    // When there is no status yet or it carries no choice, the mode starts as SITES.
    var what by remember(st?.what) {
        mutableStateOf(st?.what ?: TunnelWhat.SITES)
    }
    // Takes the first value available in this order: initialCats, then the status categories if
    // they are non-empty, then the default set of "tiktok" and "vpnapps". An empty category set
    // from the status therefore falls through to the default.
    var cats by remember(st?.categories, initialCats) {
        mutableStateOf(
            initialCats ?: st?.categories?.takeIf { it.isNotEmpty() } ?: setOf("tiktok", "vpnapps")
        )
    }
    var plans by remember { mutableStateOf<List<String>>(emptyList()) }
    var who by remember { mutableStateOf<Set<String>>(emptySet()) } // vide = tout le monde
    // With no status, fallback starts enabled.
    var fallback by remember(st?.fallback) { mutableStateOf(st?.fallback ?: true) }

    // Met à jour le texte collé et tente de le lire comme configuration WireGuard
    fun parse(raw: String) {
        // The raw text is stored before parsing, so the field always shows what was typed even
        // when parsing fails. A blank value clears both the result and the error, which is how the
        // Clear button resets the form. On a parse exception, conf becomes null and the exception
        // message is kept for the error note.
        text = raw
        if (raw.isBlank()) { conf = null; err = null; return }
        try { conf = SmartTunnel.parse(raw); err = null }
        catch (e: Exception) { conf = null; err = e.message }
    }

    // Charge les forfaits hotspot pour la sélection « pour qui »
    val routerId by repo.activeRouterId.collectAsState()
    LaunchedEffect(routerId) {
        // Keyed on the router id, this effect runs when the card enters composition and again when
        // the active router changes, but not when st changes. A failed list call produces an empty
        // plan list instead of an error.
        val ros = routerOps(repo)
        // Drops the name "default" and any name that starts with "acc-" or ends with "-fup", so
        // only the remaining profile names appear as targets.
        plans = ros.list("/ip/hotspot/user/profile").getOrDefault(emptyList())
            .mapNotNull { it["name"] }
            .filter { it != "default" && !it.startsWith("acc-") && !it.endsWith("-fup") }
    }

    // ── Tunnel installé ? carte de statut
    if (st != null && st.installed) {
        // A green border means the tunnel is up, and amber covers every other state of an
        // installed tunnel.
        JpCard(border = BorderStroke(1.dp, if (st.up) ObteLinColors.Success else ObteLinColors.Amber)) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                val h = if (st.up) Strings.tr("Tunnel connecté", "Tunnel up") + " · ${st.endpoint}"
                        else Strings.tr("En attente du serveur", "Waiting for server") + " ${st.endpoint}"
                Text(h, fontWeight = FontWeight.Bold)
                // listOfNotNull leaves out the contact segment when handshakeSec is null. For
                // example, handshakeSec = 12 produces "contact il y a 12s · ↓ … · ↑ …" followed by
                // the route state.
                Text(
                    listOfNotNull(
                        st.handshakeSec?.let { "contact il y a ${it}s" },
                        "↓ ${human(st.rx)} · ↑ ${human(st.tx)}",
                        if (st.routeOn) "trafic dans le tunnel"
                        else if (st.fallback) "secours : connexion normale" else "coupé (mode anonyme)",
                    ).joinToString(" · "),
                    color = Color.Gray, fontSize = 12.sp,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Both actions are disabled while busy is set, which keeps a second router
                    // call from starting before the first one finishes.
                    OutlinedButton(onClick = { act { tun().checkNow(); NetBoostScreenUpdateLabel()() } }, enabled = !busy) {
                        Text(Strings.tr("Réappliquer", "Re-apply"))
                    }
                    OutlinedButton(onClick = { act { tun().remove() } }, enabled = !busy) {
                        Text(Strings.tr("Retirer", "Remove"))
                    }
                }
            }
        }
    }

    // ── Configuration
    JpCard(border = BorderStroke(1.dp, ObteLinColors.MagentaBright)) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                Strings.tr("🔐 Tunnel intelligent", "🔐 Smart tunnel"),
                fontWeight = FontWeight.Bold, fontSize = 17.sp,
            )
            Text(
                Strings.tr(
                    "Le routeur se connecte à un serveur VPN WireGuard (Windscribe, Proton, Mullvad… ou votre serveur). Les clients n'installent rien.",
                    "The router connects to a WireGuard VPN server. Clients install nothing.",
                ), color = Color.Gray, fontSize = 12.sp,
            )

            // Only an explicit false shows this warning. A null value, meaning the version is
            // unknown, shows no note and does not block installation.
            if (v7 == false) Note(
                Strings.tr("Nécessite RouterOS 7 : mettez d'abord le routeur à jour.", "Requires RouterOS 7."),
                ObteLinColors.Amber,
            )

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Pasted clipboard text goes through the same 8000-character cap and parse path as
                // typed text.
                OutlinedButton(onClick = {
                    clip.getText()?.text?.let { parse(it.take(8000)) }
                }) {
                    Text(Strings.tr("📋 Coller", "📋 Paste"))
                }
                if (text.isNotBlank()) TextButton(onClick = { parse("") }) {
                    Text(Strings.tr("Effacer", "Clear"))
                }
            }
            OutlinedTextField(
                value = text, onValueChange = { parse(it.take(8000)) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 100.dp),
                textStyle = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 11.sp),
                label = { Text(Strings.tr("Fichier WireGuard (.conf)", "WireGuard file (.conf)")) },
                maxLines = 8, minLines = 4,
            )
            conf?.let {
                val ip = it.addresses.firstOrNull { a -> '.' in a }
                Note("✓ ${it.endpointHost}:${it.endpointPort} · $ip", ObteLinColors.Success)
            }
            err?.let { Note(Strings.tr("Fichier non reconnu : ", "Not recognised: ") + it, ObteLinColors.Error) }

            // Quoi sort par le tunnel ?
            Text(Strings.tr("Ce qui passe par le tunnel", "What goes through"), fontWeight = FontWeight.SemiBold)
            Pick(TunnelWhat.entries, { it == what }, {
                if (it == TunnelWhat.SITES) "🎯 " + Strings.tr("Certains sites", "Some sites")
                else "🕶 " + Strings.tr("Tout (anonyme)", "Everything (private)")
            }) { what = it }

            // Sites : sélection de catégories
            if (what == TunnelWhat.SITES) {
                // Tapping a category toggles its id in the set.
                Pick(SmartTunnel.CATEGORIES, { it.id in cats }, { "${it.icon} ${it.label}" }) { c ->
                    cats = if (c.id in cats) cats - c.id else cats + c.id
                }
            }

            // Pour qui ?
            Text(Strings.tr("Pour qui", "For whom"), fontWeight = FontWeight.SemiBold)
            // The empty string stands for Everyone and is always the first choice offered.
            val targets = listOf("") + plans // "" = tout le monde
            // Choosing Everyone clears who, and choosing a plan toggles it. For example, when who
            // = {"gold"}, tapping "gold" empties the set, so Everyone then shows as selected.
            Pick(targets, { if (it.isEmpty()) who.isEmpty() else it in who },
                { if (it.isEmpty()) "🌍 " + Strings.tr("Tout le monde", "Everyone") else "🎫 $it" },
                ObteLinColors.Cyan,
            ) { p ->
                who = if (p.isEmpty()) emptySet()
                else if (p in who) who - p else who + p
            }

            // Secours
            Row(
                modifier = Modifier.fillMaxWidth().clickable { fallback = !fallback },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                    Text(
                        if (fallback) Strings.tr("Secours automatique", "Automatic fallback")
                        else Strings.tr("Mode anonyme strict", "Strict private mode"),
                        fontWeight = FontWeight.SemiBold, fontSize = 14.sp,
                    )
                    Text(
                        if (fallback) Strings.tr("Si le VPN tombe, connexion normale puis retour au tunnel.", "If the VPN drops, normal link then back.")
                        else Strings.tr("Jamais de fuite : sans VPN, ce trafic est coupé.", "No leak: without VPN this traffic is cut."),
                        color = Color.Gray, fontSize = 12.sp,
                    )
                }
                Switch(checked = fallback, onCheckedChange = { fallback = it })
            }

            Note(
                Strings.tr(
                    "Usage responsable : rétablir l'accès à des services légitimes et protéger la vie privée. " +
                        "Respectez les lois de votre pays et les conditions de votre fournisseur.",
                    "Use responsibly and respect local laws and your ISP's terms.",
                ), ObteLinColors.Amber,
            )

            // conf is copied into a local value, so the click lambda uses the configuration from
            // this composition. The enabled condition below requires c to be non-null before the
            // button can be pressed.
            val c = conf
            JpPrimaryButton(
                text = if (st?.installed == true) Strings.tr("Remplacer le tunnel", "Replace tunnel")
                else Strings.tr("🔐 Installer le tunnel", "🔐 Install tunnel"),
                onClick = { act { applyTunnelAndCheck(repo, tun, c!!, mutableStateOf(who), mutableStateOf(what), mutableStateOf(cats), mutableStateOf(fallback)) } },
                enabled = !busy && c != null && v7 != false &&
                    (what == TunnelWhat.ALL || cats.isNotEmpty()),
            )
        }
    }

}
