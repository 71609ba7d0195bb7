/*
 * The router auto setup wizard: it audits the active router, walks through its pages (diagnosis,
 * Internet, bridge, Wi-Fi and zone, system, review) with AutoSetupPageContent, then applies the
 * plan step by step (RouterAutoSetup.apply) followed by the ObteLin finishing steps, and offers the
 * exits to remote access, the portal and the dashboard. Also the page pieces that exist nowhere
 * else: router summary, device mode, diagnosis, WAN port and bridge port choice, and the run panel.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.data.hotspot.BypassService
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.PlanRepository
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.repository.setupClient
import com.obtelin.ticket.data.setup.RouterAutoSetup
import com.obtelin.ticket.data.setup.RouterAutoSetup.Step
import com.obtelin.ticket.data.setup.RouterAutoSetup.StepStatus
import com.obtelin.ticket.data.speed.SpeedDoctor
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpLoadingState
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import org.koin.compose.koinInject

/** Time zones offered on the system page. */
internal val TIMEZONES = listOf(
    "Africa/Kinshasa", "Africa/Lubumbashi", "Africa/Brazzaville", "Africa/Douala", "Africa/Libreville",
    "Africa/Abidjan", "Africa/Dakar", "Africa/Bamako", "Africa/Ouagadougou", "Africa/Lome", "Africa/Porto-Novo",
    "Africa/Niamey", "Africa/Ndjamena", "Africa/Kigali", "Africa/Bujumbura", "Europe/Paris", "UTC",
)

/** Hotspot login methods (the profile's login-by). */
internal val LOGIN_CHOICES = listOf(
    LoginChoice("cookie,http-chap,http-pap", "Code du jeton", "Voucher code"),
    LoginChoice("cookie,http-chap,http-pap,mac-cookie", "Code du jeton, appareil reconnu ensuite", "Voucher code, device remembered"),
    LoginChoice("cookie,http-chap,http-pap,trial", "Code du jeton ou essai gratuit", "Voucher code or free trial"),
)

/**
 * Every field of the wizard is kept in remembered state here, and the holders are passed on:
 * AutoSetupPageContent draws and edits them page by page, and launchSetup reads them when the run
 * starts. The audit of the active router gates the pages. While it is missing, the screen shows
 * loading, or the error with a retry. Once it exists, the page chips, the animated page and the
 * Back/Next row appear. A device mode request starts a five-minute countdown held in secondsLeft.
 */
@Composable
fun AutoSetupScreen(onConnect: () -> Unit, onPortal: () -> Unit, onDashboard: () -> Unit) {
    val repo = koinInject<RouterRepository>()
    val planRepo = koinInject<PlanRepository>()
    val prefs = koinInject<AppPreferences>()
    val bypass = koinInject<BypassService>()
    // One SpeedDoctor per repository, passed to the pages and used by the full-bandwidth finishing
    // step.
    val doctor = remember(repo) { SpeedDoctor(repo) }
    val scope = rememberCoroutineScope()
    // The active router id; a change restarts the audit below.
    val activeId by repo.activeRouterId.collectAsState()

    // Device mode request: modeRequested is non-null while a request is pending, modeRequestedAt
    // holds its time in epoch milliseconds and drives the countdown, and secondsLeft holds what
    // remains of it.
    val modeRequested = remember { mutableStateOf<String?>(null) }
    val modeBusy = remember { mutableStateOf(false) }
    val modeError = remember { mutableStateOf<String?>(null) }
    val secondsLeft = remember { mutableStateOf(0) }
    val modeRequestedAt = remember { mutableStateOf<Long?>(null) }
    // loading starts true, so the first frame shows the reading card rather than the error card.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    // Null until an audit succeeds; a later failed reload keeps the previous audit, so the pages
    // stay on screen.
    val auditState = remember { mutableStateOf<RouterAutoSetup.Audit?>(null) }
    // identity, ssid, wan, gateway, bridgeName and tz are filled from the audit by
    // AutoSetupScreenReload, then edited on the pages.
    val identity = remember { mutableStateOf("") }
    val ssid = remember { mutableStateOf("") }
    val wan = remember { mutableStateOf<String?>(null) }
    val gateway = remember { mutableStateOf("") }
    val bridgeName = remember { mutableStateOf("") }
    val tz = remember { mutableStateOf("") }
    // Names of the ports chosen for the LAN bridge; the WAN port is removed from the set when it
    // is picked.
    val bridgePorts = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Starts at KEEP; the address, gateway, DNS and PPPoE fields below go into the options with
    // it.
    val wanMode = remember { mutableStateOf(RouterAutoSetup.WanMode.KEEP) }
    val wanAddress = remember { mutableStateOf("") }
    val wanGateway = remember { mutableStateOf("") }
    val dnsServers = remember { mutableStateOf("") }
    val pppoeUser = remember { mutableStateOf("") }
    val pppoePass = remember { mutableStateOf("") }
    val internetTest = remember { mutableStateOf<Boolean?>(null) }
    val testingInternet = remember { mutableStateOf(false) }
    val poolStart = remember { mutableStateOf("") }
    val poolEnd = remember { mutableStateOf("") }
    // Starts at KEEP: with the SSID left as the audit found it and an empty password, the options
    // leave the Wi-Fi unchanged.
    val wifiSec = remember { mutableStateOf(RouterAutoSetup.WifiSecurity.KEEP) }
    val wifiPass = remember { mutableStateOf("") }
    val hotspotOn = remember { mutableStateOf(true) }
    val dnsName = remember { mutableStateOf("wifi.zone") }
    val hotspotName = remember { mutableStateOf("hotspot-obtelin") }
    // Starts at the first LOGIN_CHOICES value.
    val loginBy = remember { mutableStateOf(LOGIN_CHOICES.first().value) }
    val harden = remember { mutableStateOf(true) }
    val protectDns = remember { mutableStateOf(true) }
    val backup = remember { mutableStateOf(true) }
    // The five finishing switches; each adds its step to the run when on, subject to the hotspot
    // conditions in launchSetup.
    val finExpiry = remember { mutableStateOf(true) }
    val finPortal = remember { mutableStateOf(true) }
    val finRoaming = remember { mutableStateOf(true) }
    val finBand = remember { mutableStateOf(true) }
    val finSpeed = remember { mutableStateOf(true) }
    // The run's step list, plan steps first and finishing steps after; it stays empty until a run
    // starts, and the run page and the RUN chip check it.
    val steps = remember { mutableStateOf<List<Step>>(emptyList()) }
    val running = remember { mutableStateOf(false) }
    val finished = remember { mutableStateOf(false) }
    // Speed test result and its running flag, written by the speed finishing step.
    val speedMbps = remember { mutableStateOf<Double?>(null) }
    val latencyMs = remember { mutableStateOf<Double?>(null) }
    val speedRunning = remember { mutableStateOf(false) }
    // The audit score taken just before the run, for the health line shown after it.
    val before = remember { mutableStateOf(0) }
    // The wizard opens on the diagnosis page.
    val page = remember { mutableStateOf(Page.DIAG) }

    // A new router starts a new audit, which also fills the fields it suggests.
    LaunchedEffect(activeId) {
        // prefill is true here, so each new router overwrites the fields with its own values.
        AutoSetupScreenReload(repo, loading, error, auditState, identity, ssid, wan, gateway, bridgeName, tz,
            bridgePorts, modeRequestedAt, modeRequested, true)
    }
    // The router takes the requested device mode within 5 minutes of the request.
    LaunchedEffect(modeRequestedAt.value) {
        // With no request time there is no countdown; the effect restarts whenever the request
        // time changes, which cancels the previous loop.
        val at = modeRequestedAt.value ?: return@LaunchedEffect
        do {
            // Seconds left of the 300 after the request, floored at 0. E.g. 30 500 ms after the
            // request: 30 500 / 1000 = 30, and 300 − 30 = 270. After six minutes the negative
            // result becomes 0 and the loop ends.
            secondsLeft.value = (300 - (Clock.System.now().toEpochMilliseconds() - at) / 1000).toInt().coerceAtLeast(0)
            delay(1000)
        } while (secondsLeft.value > 0)
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.md),
    ) {
        JpScreenHeader(
            title = Strings.tr("Configuration automatique", "Auto setup"),
            subtitle = Strings.tr("Le routeur prêt à vendre des jetons, étape par étape.", "The router ready to sell vouchers, step by step."),
        )
        // Pages: the run page opens only from the review.
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // One chip per page, all disabled during a run. RUN is enabled only from REVIEW or
            // once steps exist. E.g. on DIAG before any run it is disabled; after a run it can be
            // reopened from any page.
            Page.entries.forEach { p ->
                FilterChip(
                    selected = page.value == p,
                    onClick = { page.value = p },
                    label = { Text("${p.icon} ${Strings.tr(p.fr, p.en)}") },
                    enabled = !running.value && (p != Page.RUN || page.value == Page.REVIEW || steps.value.isNotEmpty()),
                )
            }
        }
        val audit = auditState.value
        // Three cases: no audit while loading, no audit after a failure, or an audit whose pages
        // are shown.
        when {
            audit == null && loading.value -> JpCard { JpLoadingState(Strings.tr("Lecture du routeur…", "Reading the router…")) }
            audit == null -> JpCard {
                // Gets the error text, or the unreachable text when no message was kept, together
                // with the holders a fresh audit needs; the returned content is invoked with the
                // card's scope.
                AutoSetupButtonContent(error.value ?: Strings.tr("Routeur injoignable", "Router unreachable"), scope, repo, auditState,
                    loading, error, identity, ssid, wan, gateway, bridgeName, tz, bridgePorts, modeRequestedAt, modeRequested)(this)
            }
            else -> {
                // Built again on each recomposition from the current audit and the same holders,
                // so the pages edit the state kept above.
                val content = AutoSetupPageContent(
                    audit, scope, repo, planRepo, prefs, bypass, doctor, onConnect, onPortal, onDashboard,
                    modeRequested, modeBusy, modeError, secondsLeft, modeRequestedAt, loading, error, auditState,
                    identity, ssid, wan, gateway, bridgeName, tz, bridgePorts, wanMode, wanAddress, wanGateway, dnsServers,
                    pppoeUser, pppoePass, internetTest, testingInternet, poolStart, poolEnd, wifiSec, wifiPass, hotspotOn,
                    dnsName, hotspotName, loginBy, harden, protectDns, backup, finExpiry, finPortal, finRoaming, finBand,
                    finSpeed, steps, running, finished, speedMbps, latencyMs, speedRunning, before, page,
                )
                // Animates between pages when page changes; the content object draws the page it
                // is asked for.
                AnimatedContent(targetState = page.value, label = "page") { p -> with(content) { Content(p) } }
                // The Back/Next row is hidden on the run page, where the run panel has its own
                // buttons.
                if (page.value != Page.RUN) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Back appears from the second entry of Page.entries onwards.
                    if (page.value.ordinal > 0) OutlinedButton(onClick = { page.value = Page.entries[page.value.ordinal - 1] }) {
                        Text(Strings.tr("Précédent", "Back"))
                    }
                    // Next moves to the following entry of Page.entries; on REVIEW its text
                    // becomes the setup label.
                    JpPrimaryButton(
                        text = if (page.value == Page.REVIEW) Strings.tr("Configurer le routeur", "Set up the router") else Strings.tr("Suivant", "Next"),
                        onClick = { page.value = Page.entries[page.value.ordinal + 1] },
                    )
                }
            }
        }
    }
}

/**
 * Audits the router into [auditState]. On the first load ([prefill]) the fields the audit can
 * suggest are filled from it; a device mode request is forgotten once nothing is blocked any more.
 */
internal suspend fun AutoSetupScreenReload(
    repo: RouterRepository,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    auditState: MutableState<RouterAutoSetup.Audit?>,
    identity: MutableState<String>,
    ssid: MutableState<String>,
    wan: MutableState<String?>,
    gateway: MutableState<String>,
    bridgeName: MutableState<String>,
    tz: MutableState<String>,
    bridgePorts: MutableState<Set<String>>,
    modeRequestedAt: MutableState<Long?>,
    modeRequested: MutableState<String?>,
    prefill: Boolean = false,
) {
    // Loading is raised and the old error cleared before the audit; the reading card shows only
    // while no audit is kept.
    loading.value = true
    error.value = null
    try {
        val a = RouterAutoSetup.audit(repo.setupClient())
        // Fields are filled on the first load or when no audit is kept yet; a later reload, such
        // as the one after a run, leaves the user's edits alone.
        if (prefill || auditState.value == null) {
            identity.value = a.identity
            ssid.value = a.ssid
            wan.value = a.wan
            // The LAN address comes with its prefix, so an address ending in /24 keeps only the
            // part before the slash; with no address, the default gateway is used.
            gateway.value = a.lanAddress?.substringBefore('/') ?: "192.168.88.1"
            // Without a LAN bridge, the default bridge name is proposed.
            bridgeName.value = a.lanBridge ?: "bridge-jpc"
            // A zone outside TIMEZONES falls back to the first entry of the list.
            tz.value = a.timezone.takeIf { it in TIMEZONES } ?: TIMEZONES.first()
            // Ports proposed for the bridge are the free ones plus those already in the LAN
            // bridge, minus the WAN port. E.g. free ether3, ether2 in the LAN bridge and WAN
            // ether1 give {ether3, ether2}. With no LAN bridge, the bridge null check keeps ports
            // without a bridge out.
            bridgePorts.value = (a.freePorts + a.ports.filter { it.bridge != null && it.bridge == a.lanBridge }.map { it.name }).toSet() - a.wan
        }
        // Once the audit reports no blocked feature, the request is dropped; this also stops the
        // countdown, since its effect returns on a null time.
        if (a.blockedFeatures.isEmpty()) { modeRequested.value = null; modeRequestedAt.value = null }
        auditState.value = a
    } catch (c: CancellationException) {
        // Cancellation, such as leaving the screen or a new router id, is rethrown rather than
        // shown as an error.
        throw c
    } catch (t: Throwable) {
        // On failure the earlier audit is kept and only the message is set.
        error.value = t.message ?: t.toString()
    }
    // Not reached after a cancellation, since it is rethrown above.
    loading.value = false
}

/** The options the pages' fields give. */
internal fun options(
    identity: MutableState<String>, tz: MutableState<String>, ssid: MutableState<String>, wifiPass: MutableState<String>,
    wifiSec: MutableState<RouterAutoSetup.WifiSecurity>, hotspotName: MutableState<String>, dnsName: MutableState<String>,
    gateway: MutableState<String>, wan: MutableState<String?>, wanMode: MutableState<RouterAutoSetup.WanMode>,
    wanAddress: MutableState<String>, wanGateway: MutableState<String>, pppoeUser: MutableState<String>,
    pppoePass: MutableState<String>, dnsServers: MutableState<String>, bridgeName: MutableState<String>,
    bridgePorts: MutableState<Set<String>>, poolStart: MutableState<String>, poolEnd: MutableState<String>,
    hotspotOn: MutableState<Boolean>, loginBy: MutableState<String>, harden: MutableState<Boolean>,
    protectDns: MutableState<Boolean>, backup: MutableState<Boolean>, audit: RouterAutoSetup.Audit,
): RouterAutoSetup.Options = RouterAutoSetup.Options(
    identity = identity.value, timezone = tz.value, wan = wan.value, wanMode = wanMode.value,
    wanAddress = wanAddress.value, wanGateway = wanGateway.value, pppoeUser = pppoeUser.value, pppoePassword = pppoePass.value,
    dnsServers = dnsServers.value, bridgeName = bridgeName.value, bridgePorts = bridgePorts.value,
    gateway = gateway.value, poolStart = poolStart.value, poolEnd = poolEnd.value,
    // An installed portal is kept whatever the switch says: it cannot be turned off from here.
    hotspot = hotspotOn.value || audit.hotspotServers.isNotEmpty(),
    dnsName = dnsName.value, hotspotName = hotspotName.value, loginBy = loginBy.value,
    configureWifi = (audit.wireless.isNotEmpty() || audit.wifi7.isNotEmpty()) &&
        (ssid.value.isNotBlank() && ssid.value != audit.ssid || wifiSec.value != RouterAutoSetup.WifiSecurity.KEEP || wifiPass.value.isNotBlank()),
    ssid = ssid.value, wifiPassword = wifiPass.value, wifiSecurity = wifiSec.value,
    hardenServices = harden.value, protectDns = protectDns.value, backup = backup.value,
)

/**
 * Applies the setup: the plan's steps on the router, then the chosen finishing steps (voucher
 * expiry, portal, roaming, full bandwidth, speed test), each shown with its progress; then audits
 * again so the run panel compares the health before and after.
 */
internal fun launchSetup(
    scope: CoroutineScope, running: MutableState<Boolean>, finished: MutableState<Boolean>, page: MutableState<Page>,
    before: MutableState<Int>, speedMbps: MutableState<Double?>, latencyMs: MutableState<Double?>, repo: RouterRepository,
    identity: MutableState<String>, tz: MutableState<String>, ssid: MutableState<String>, wifiPass: MutableState<String>,
    wifiSec: MutableState<RouterAutoSetup.WifiSecurity>, hotspotName: MutableState<String>, dnsName: MutableState<String>,
    gateway: MutableState<String>, wan: MutableState<String?>, wanMode: MutableState<RouterAutoSetup.WanMode>,
    wanAddress: MutableState<String>, wanGateway: MutableState<String>, pppoeUser: MutableState<String>,
    pppoePass: MutableState<String>, dnsServers: MutableState<String>, bridgeName: MutableState<String>,
    bridgePorts: MutableState<Set<String>>, poolStart: MutableState<String>, poolEnd: MutableState<String>,
    hotspotOn: MutableState<Boolean>, loginBy: MutableState<String>, harden: MutableState<Boolean>,
    protectDns: MutableState<Boolean>, backup: MutableState<Boolean>, finExpiry: MutableState<Boolean>,
    finPortal: MutableState<Boolean>, finRoaming: MutableState<Boolean>, finBand: MutableState<Boolean>,
    finSpeed: MutableState<Boolean>, steps: MutableState<List<Step>>, planRepo: PlanRepository, prefs: AppPreferences,
    bypass: BypassService, doctor: SpeedDoctor, speedRunning: MutableState<Boolean>, loading: MutableState<Boolean>,
    error: MutableState<String?>, auditState: MutableState<RouterAutoSetup.Audit?>, modeRequestedAt: MutableState<Long?>,
    modeRequested: MutableState<String?>, audit: RouterAutoSetup.Audit,
) {
    // A second start while a run is going does nothing.
    if (running.value) return
    // The options are taken once, here, so edits made during the run do not change what is
    // applied.
    val opts = options(identity, tz, ssid, wifiPass, wifiSec, hotspotName, dnsName, gateway, wan, wanMode, wanAddress,
        wanGateway, pppoeUser, pppoePass, dnsServers, bridgeName, bridgePorts, poolStart, poolEnd, hotspotOn, loginBy,
        harden, protectDns, backup, audit)
    // Finishing steps that need a hotspot are left out while the device mode blocks it.
    val hotspotFree = "hotspot" !in audit.blockedFeatures
    // Each finishing step pairs its displayed Step with the work to run; the work returns the
    // detail to show, or null for nothing to do.
    val finishing: List<Pair<Step, suspend () -> String?>> = buildList {
        if (finExpiry.value && hotspotFree) add(Step("expiry", Strings.tr("Expiration automatique des jetons", "Voucher expiry")) to { runExpirySetupStep(planRepo, tz) })
        // The portal and roaming steps also need the hotspot in the options, which is on when the
        // switch is on or a hotspot server already exists; full bandwidth and the speed test
        // depend only on their switches.
        if (finPortal.value && opts.hotspot && hotspotFree) add(Step("deploy", Strings.tr("Portail ObteLin à jour", "Up-to-date portal")) to { runDeployStep(repo, prefs) })
        if (finRoaming.value && opts.hotspot && hotspotFree) add(Step("roaming", Strings.tr("Roaming sans ressaisie", "Roaming")) to { runAutoLoginStep(bypass) })
        if (finBand.value) add(Step("band", Strings.tr("Toute la bande", "Full bandwidth")) to { runFullBandStep(doctor) })
        if (finSpeed.value) add(Step("speed", Strings.tr("Test de vitesse", "Speed test")) to { runSpeedSetupStep(repo, speedRunning, speedMbps, latencyMs) })
    }
    // The score before the run, later shown against the score of the new audit.
    before.value = audit.score
    running.value = true
    finished.value = false
    // The run page opens before the coroutine starts, so the progress shows from the first step.
    page.value = Page.RUN
    scope.launch {
        // core starts as the plan's steps for this audit and these options; fin starts as the
        // finishing steps built above.
        var core = RouterAutoSetup.plan(audit, opts)
        var fin = finishing.map { it.first }
        // Every change republishes the whole list, plan steps first.
        fun publish() { steps.value = core + fin }
        publish()
        // apply calls back with the updated plan steps as it goes; each callback replaces core and
        // republishes.
        runCatching { RouterAutoSetup.apply(repo.setupClient(), audit, opts) { core = it; publish() } }
            .onFailure { e ->
                if (e is CancellationException) throw e
                // On failure, only the steps still pending are marked failed with the error; steps
                // that are done, skipped or running keep their status. The finishing steps still
                // run afterwards.
                core = core.map { if (it.status == StepStatus.PENDING) it.copy(status = StepStatus.FAILED, detail = e.message.orEmpty()) else it }
                publish()
            }
        // Finishing steps run in list order, one after another, each going from running to done or
        // failed.
        for ((step, work) in finishing) {
            fun mark(status: StepStatus, detail: String) {
                // Matched by step id, so only this step's row changes.
                fin = fin.map { if (it.id == step.id) it.copy(status = status, detail = detail) else it }
                publish()
            }
            mark(StepStatus.RUNNING, "")
            try {
                // Shows the work's detail, or "nothing to do" when it returns null.
                mark(StepStatus.DONE, work() ?: Strings.tr("rien à faire", "nothing to do"))
            } catch (c: CancellationException) {
                // Cancellation stops the whole run instead of marking the step failed.
                throw c
            } catch (t: Throwable) {
                mark(StepStatus.FAILED, t.message ?: t.toString())
            }
        }
        // A fresh audit without prefill: the fields keep their edits, and the new score feeds the
        // health line.
        AutoSetupScreenReload(repo, loading, error, auditState, identity, ssid, wan, gateway, bridgeName, tz,
            bridgePorts, modeRequestedAt, modeRequested)
        // running and finished change only after the reload, so the result cards appear with the
        // new score.
        running.value = false
        finished.value = true
    }
}

/** The run page: start button, then the steps' progress, and once finished the health, speed test and exits. */
@Composable
internal fun RunPanel(
    steps: List<Step>, running: Boolean, finished: Boolean, speedDown: Double?, ping: Double?, speedTesting: Boolean,
    before: Int, score: Int, onStart: () -> Unit, onSpeed: () -> Unit, onOpenRemote: () -> Unit, onOpenPortal: () -> Unit,
    onDone: () -> Unit,
) {
    // Before a run the card shows only the start button; return@JpCard leaves the card, and since
    // finished is still false nothing else is drawn.
    JpCard {
        if (steps.isEmpty()) {
            Text(Strings.tr("Tout est prêt : les étapes s'appliquent une à une, seules les manquantes.",
                "Ready: the steps are applied one by one, only the missing ones."))
            JpPrimaryButton(text = Strings.tr("Lancer la configuration", "Start the setup"), onClick = onStart)
            return@JpCard
        }
        // done counts every step that is no longer pending or running (done, failed or skipped).
        // E.g. 10 steps with 6 done, 1 failed, 1 running and 2 pending give done 7 and failed 1.
        RunPanelContent(
            done = steps.count { it.status != StepStatus.PENDING && it.status != StepStatus.RUNNING },
            total = steps.size, failed = steps.count { it.status == StepStatus.FAILED }, running = running, steps = steps,
        )
        // Each step shows a glyph and colour for its status, then its title, and its detail when
        // that is not blank.
        steps.forEach { s ->
            val (glyph, color) = when (s.status) {
                StepStatus.DONE -> "✓" to ObteLinColors.success
                StepStatus.FAILED -> "✕" to ObteLinColors.error
                StepStatus.SKIPPED -> "–" to ObteLinColors.amber
                StepStatus.RUNNING -> "…" to ObteLinColors.cyan
                StepStatus.PENDING -> "○" to ObteLinColors.textMuted
            }
            Row {
                Text(glyph, color = color, fontWeight = FontWeight.Bold, modifier = Modifier.width(22.dp))
                Column {
                    Text(s.title, style = MaterialTheme.typography.bodyMedium)
                    if (s.detail.isNotBlank()) Text(s.detail, style = MaterialTheme.typography.bodySmall, color = ObteLinColors.textMuted)
                }
            }
        }
    }
    // The health, speed and exit cards appear only once the run has finished.
    if (!finished) return
    JpCard {
        // before is the score saved at the start of the run; score comes from the audit made after
        // it.
        Text(Strings.tr("Santé du routeur : $before → $score / 100", "Router health: $before → $score / 100"), fontWeight = FontWeight.Bold)
        // The speed is cut, not rounded, to one decimal: 12.37 × 10 = 123.7, toInt gives 123, and
        // / 10.0 gives 12.3. The ping, when known, is cut to whole milliseconds.
        speedDown?.let { d ->
            Text("${(d * 10).toInt() / 10.0} Mb/s" + (ping?.let { " · ${it.toInt()} ms" } ?: ""), color = ObteLinColors.cyan)
        }
        // Disabled while a test runs; the label follows the same flag.
        OutlinedButton(onClick = onSpeed, enabled = !speedTesting) { SpeedButtonLabel(speedTesting) }
    }
    JpCard {
        JpSectionHeader(Strings.tr("Et maintenant", "What next"))
        OutlinedButton(onClick = onOpenRemote, modifier = Modifier.fillMaxWidth()) { Text(Strings.tr("Accès à distance", "Remote access")) }
        OutlinedButton(onClick = onOpenPortal, modifier = Modifier.fillMaxWidth()) { Text(Strings.tr("Personnaliser le portail", "Customise the portal")) }
        JpPrimaryButton(text = Strings.tr("Tableau de bord", "Dashboard"), onClick = onDone, modifier = Modifier.fillMaxWidth())
    }
}

/** Identity, model version and what the audit found, in one card. */
@Composable
internal fun RouterSummaryCard(audit: RouterAutoSetup.Audit) {
    JpCard {
        // A blank identity shows the default name.
        Text(audit.identity.ifBlank { "MikroTik" }, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Text("RouterOS ${audit.version} · ${Strings.tr("santé", "health")} ${audit.score}/100", color = ObteLinColors.textMuted)
    }
}

/** The device mode blocks features: ask for the advanced mode, then count down the time to press the button. */
@Composable
internal fun DeviceModeCard(
    audit: RouterAutoSetup.Audit, requested: String?, busy: Boolean, error: String?, secondsLeft: Int,
    onRequest: () -> Unit, onRetry: () -> Unit,
) {
    // Lists the blocked features. Before a request it offers the request button, disabled and
    // loading while busy. After a request it shows the countdown and a check button that calls
    // onRetry. An error, when set, is shown last.
    JpCard {
        Text(Strings.tr("Mode appareil : ${audit.blockedFeatures.joinToString()} bloqué(s)", "Device mode blocks ${audit.blockedFeatures.joinToString()}"),
            fontWeight = FontWeight.Bold, color = ObteLinColors.amber)
        if (requested == null) {
            JpPrimaryButton(text = Strings.tr("Demander le mode avancé", "Request advanced mode"), onClick = onRequest, enabled = !busy, loading = busy)
        } else {
            Text(Strings.tr("Appuyez sur le bouton du routeur (ou débranchez-le et rebranchez-le) : encore $secondsLeft s.",
                "Press the router's button (or power-cycle it): $secondsLeft s left."))
            OutlinedButton(onClick = onRetry) { Text(Strings.tr("Vérifier", "Check")) }
        }
        error?.let { Text(it, color = ObteLinColors.error) }
    }
}

/** One line per point the audit checks. */
@Composable
internal fun ColumnScope.DiagnosticCardContent(audit: RouterAutoSetup.Audit) {
    fun mark(ok: Boolean) = if (ok) "✓" else "✕"
    // Each entry pairs a check's result with its label; a passing line is green and a failing one
    // amber. A missing bridge, address or portal prints as none.
    listOf(
        audit.wanHasInternet to Strings.tr("Internet via ${audit.wan}", "Internet via ${audit.wan}"),
        (audit.lanBridge != null) to Strings.tr("Pont local : ${audit.lanBridge ?: "aucun"}", "LAN bridge: ${audit.lanBridge ?: "none"}"),
        (audit.lanAddress != null) to Strings.tr("Adresse locale : ${audit.lanAddress ?: "aucune"}", "LAN address: ${audit.lanAddress ?: "none"}"),
        audit.hotspotServers.isNotEmpty() to Strings.tr("Portail : ${audit.hotspotServers.joinToString().ifBlank { "aucun" }}", "Portal: ${audit.hotspotServers.joinToString().ifBlank { "none" }}"),
        audit.dnsRemote to Strings.tr("DNS pour les clients", "DNS for clients"),
        audit.ntpEnabled to Strings.tr("Heure synchronisée (${audit.timezone})", "Time synced (${audit.timezone})"),
    ).forEach { (ok, label) ->
        Text("${mark(ok)}  $label", color = if (ok) ObteLinColors.success else ObteLinColors.amber)
    }
}

/** Which port is the Internet one: picking it takes it out of the bridge's ports. */
@Composable
internal fun ColumnScope.WanModeCardContent(audit: RouterAutoSetup.Audit, wan: MutableState<String?>, bridgePorts: MutableState<Set<String>>) {
    JpSectionHeader(Strings.tr("Port Internet", "Internet port"), subtitle = Strings.tr("Le câble du modem ou de l'antenne", "The modem or antenna cable"))
    // Only wired ports are offered; the selected one is the chosen WAN, or the detected WAN while
    // none is chosen.
    audit.ports.filter { !it.isWireless }.forEach { p ->
        WanLikeRow(
            selected = (wan.value ?: audit.wan) == p.name,
            title = p.name + if (p.name == audit.wan) Strings.tr(" (détecté)", " (detected)") else "",
            subtitle = if (p.running) Strings.tr("branché", "plugged") else Strings.tr("sans câble", "no cable"),
        ) {
            // Picking a port makes it the WAN and takes it out of the bridge ports; the port that
            // was WAN before is not put back into the bridge.
            wan.value = p.name
            bridgePorts.value = bridgePorts.value - p.name
        }
    }
    // Shown only when the audit found Internet arriving through a bridge.
    audit.wanBridge?.let {
        Note(Strings.tr("Internet arrive par le pont « $it » : choisissez le port du modem pour le séparer.",
            "Internet comes through bridge “$it”: pick the modem port to split it out."), ObteLinColors.amber)
    }
}

/** One check box per port for the LAN bridge; the Internet port stays out. */
@Composable
internal fun ColumnScope.BridgePortsCardContent(audit: RouterAutoSetup.Audit, wanName: String, bridgePorts: MutableState<Set<String>>) {
    JpSectionHeader(Strings.tr("Ports du pont", "Bridge ports"))
    // Every port but the given WAN, wireless ones included, with its current bridge after the name
    // when it has one.
    audit.ports.filter { it.name != wanName }.forEach { p ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Ticking adds the port name to the set, and unticking removes it.
            Checkbox(
                checked = p.name in bridgePorts.value,
                onCheckedChange = { bridgePorts.value = if (it) bridgePorts.value + p.name else bridgePorts.value - p.name },
            )
            Text(p.name + (p.bridge?.let { " · $it" } ?: ""))
        }
    }
}
