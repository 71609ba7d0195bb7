/*
 * Renders the remote-access screen for the router currently selected in RouterRepository: tunnel
 * status, activation steps, credential and port fields, diagnostics, maintenance cards and a reset
 * dialog. The router is loaded whenever activeRouterId changes. A second effect copies its
 * credentials and ports into the form and calls probe whenever the network revision, connection
 * kind or the activating/checking flags change. probe runs checkReachability in the screen's
 * coroutine scope and stores the result in reachability, which drives the hero state, the status
 * card colour and its text. The busy flags refreshing, checking, activating, creatingManual and
 * requestInProgress gate the buttons and the progress banner so operations don't overlap.
 * Activer opens the wizard: the VPN card (activation, repair, addresses, removal), the protocols,
 * the router's health and its credentials, parts that share this screen's state through its
 * holders (the form fields, the flags, the probe results), brought up by RemoteAccessScreenInit.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RemoteAccessDiagnosis
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterProtocol
import com.obtelin.ticket.domain.model.RouterReachability
import com.obtelin.ticket.domain.model.SystemResource
import com.obtelin.ticket.platform.ShareHelper
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.components.JpStageProgress
import com.obtelin.ticket.ui.components.RemoteTunnelHero
import com.obtelin.ticket.ui.components.TunnelState
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.navigation.LocalConnectionKind
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.repository.RemoteAccessOutcome
import com.obtelin.ticket.data.repository.RemoteAccessStage
import com.obtelin.ticket.data.repository.RemoteAccessStepState
import com.obtelin.ticket.data.repository.RemoteActivationException
import com.obtelin.ticket.data.repository.remoteActivationError
import com.obtelin.ticket.data.repository.activateRemoteAccess
import com.obtelin.ticket.data.repository.fetchRemoteAccessState
import com.obtelin.ticket.data.repository.remoteDiagnosticReport
import com.obtelin.ticket.data.repository.removeRemoteConfig
import com.obtelin.ticket.data.repository.resetRemoteAccess
import com.obtelin.ticket.domain.model.ProtocolStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.ui.text.font.FontWeight
import com.obtelin.ticket.ui.components.JpStatusChip
import com.obtelin.ticket.ui.components.JpStatusKind

/**
 * Builds the four wizard step entries in a fixed order (check, server, install, verify), used once
 * as the initial value of the remembered wizSteps list.
 */
private fun initialWizSteps(): List<WizStep> {
    return listOf(WizStep(Strings.wizStepCheck), WizStep(Strings.wizStepServer), WizStep(Strings.wizStepInstall), WizStep(Strings.wizStepVerify))
}

/**
 * onSelectTarget and onClose are passed unchanged to ManagementAccessCard, while initialFlag only
 * seeds routerTab on first composition because remember has no key and keeps its first value.
 */
@Composable
fun RemoteAccessScreen(
    onSelectTarget: (String) -> Unit = {},
    onClose: () -> Unit = {},
    initialFlag: Boolean = false,
) {
    // Each flow below is collected with collectAsState, so any emission from the repository
    // recomposes the whole screen and can restart the LaunchedEffects keyed on those values.
    val repository = koinInject<RouterRepository>()
    val shareHelper = koinInject<ShareHelper>()
    val scope = rememberCoroutineScope()
    val activeRouterId by repository.activeRouterId.collectAsState()
    val networkRevision by repository.networkRevision.collectAsState()
    val activationNotice by repository.activationNotice.collectAsState()
    val connectionKind = LocalConnectionKind.current
    // Stays null until the activeRouterId effect loads a router; the hero, status card and every
    // form below the notice depend on it.
    val routerStateHolder = remember { mutableStateOf<RouterConfig?>(null) }
    var routerState by routerStateHolder
    val userHolder = remember { mutableStateOf("") }
    var user by userHolder
    val passHolder = remember { mutableStateOf("") }
    var pass by passHolder
    // Ports are held as text for the text fields; 22 and 8291 are shown only until the second
    // effect copies the router's own ports in.
    val sshPHolder = remember { mutableStateOf("22") }
    var sshP by sshPHolder
    val winPHolder = remember { mutableStateOf("8291") }
    var winP by winPHolder
    val viewportHolder = remember { mutableStateOf("0") }
    var viewport by viewportHolder
    val exposeCloudHolder = remember { mutableStateOf("0") }
    var exposeCloud by exposeCloudHolder
    val exposeVpnHolder = remember { mutableStateOf("0") }
    var exposeVpn by exposeVpnHolder
    val configureVncHolder = remember { mutableStateOf("0") }
    var configureVnc by configureVncHolder
    val remoteAdminHolder = remember { mutableStateOf("0") }
    var remoteAdmin by remoteAdminHolder
    val alternativeHolder = remember { mutableStateOf<List<ProtocolStatus>>(emptyList()) }
    var alternative by alternativeHolder
    val cloudPortsHolder = remember { mutableStateOf<List<ProtocolStatus>>(emptyList()) }
    var cloudPorts by cloudPortsHolder
    val reachabilityHolder = remember { mutableStateOf<RouterReachability?>(null) }
    var reachability by reachabilityHolder
    var techMsg by remember { mutableStateOf<String?>(null) }
    val msgHolder = remember { mutableStateOf<String?>(null) }
    var msg by msgHolder
    val errorHolder = remember { mutableStateOf<String?>(null) }
    var error by errorHolder
    val checkingHolder = remember { mutableStateOf(false) }
    var checking by checkingHolder
    val refreshingHolder = remember { mutableStateOf(false) }
    var refreshing by refreshingHolder
    val showWizardHolder = remember { mutableStateOf(false) }
    var showWizard by showWizardHolder
    val showAdvancedHolder = remember { mutableStateOf(false) }
    var showAdvanced by showAdvancedHolder
    val activatingHolder = remember { mutableStateOf(false) }
    var activating by activatingHolder
    val wizStepsHolder = remember { mutableStateOf(initialWizSteps()) }
    var wizSteps by wizStepsHolder
    var wizCheckOnly by remember { mutableStateOf(false) }
    var showResetDialog by remember { mutableStateOf(false) }
    val diagnosisHolder = remember { mutableStateOf<RemoteAccessDiagnosis?>(null) }
    var diagnosis by diagnosisHolder
    var lastVncUrl by remember { mutableStateOf<String?>(null) }
    var lastViewmode by remember { mutableStateOf<String?>(null) }
    var lastViewmodeDevice by remember { mutableStateOf<String?>(null) }
    // Starts true so the first frames show a checking state instead of an empty or stale result;
    // it is cleared at the end of the second effect's first run.
    val requestInProgressHolder = remember { mutableStateOf(true) }
    var requestInProgress by requestInProgressHolder
    var keenDevicesJson by remember { mutableStateOf<String?>(null) }
    val routerTabHolder = remember { mutableStateOf(initialFlag) }
    var routerTab by routerTabHolder
    var manualForm by remember { mutableStateOf("") }
    var manualName by remember { mutableStateOf("") }
    val creatingManualHolder = remember { mutableStateOf(false) }
    var creatingManual by creatingManualHolder
    var attentionDevice by remember { mutableStateOf<String?>(null) }
    var creatingVnc by remember { mutableStateOf<String?>(null) }
    var resettingVnc by remember { mutableStateOf<String?>(null) }
    // The rest of the state the wizard's parts share with the fields above: the address fields,
    // the router's health, the credential outcome, the removal prompt and the running jobs.
    val activeRouterIdState = repository.activeRouterId.collectAsState()
    val localHostInput = remember { mutableStateOf("") }
    val remoteHostInput = remember { mutableStateOf("") }
    val health = remember { mutableStateOf<SystemResource?>(null) }
    val credError = remember { mutableStateOf<String?>(null) }
    val credMessage = remember { mutableStateOf<String?>(null) }
    val confirmRemoveRemote = remember { mutableStateOf(false) }
    val showCredentials = remember { mutableStateOf(false) }
    val probeJob = remember { mutableStateOf<Job?>(null) }
    val healthJob = remember { mutableStateOf<Job?>(null) }
    val activationJob = remember { mutableStateOf<Job?>(null) }
    val actionJob = remember { mutableStateOf<Job?>(null) }
    val credJob = remember { mutableStateOf<Job?>(null) }

    // Brings the wizard's state up for the active router (and runs an activation asked for on
    // arrival, routerTab).
    LaunchedEffect(activeRouterId) {
        RemoteAccessScreenInit(
            repository, scope, actionJob, activationJob, probeJob, healthJob, credJob, requestInProgressHolder, checkingHolder,
            showWizardHolder, diagnosisHolder, confirmRemoveRemote, showAdvancedHolder, showCredentials, alternativeHolder,
            cloudPortsHolder, reachabilityHolder, health, errorHolder, msgHolder, userHolder, passHolder, credError, credMessage,
            creatingManualHolder, routerStateHolder, localHostInput, remoteHostInput, sshPHolder, winPHolder, viewportHolder,
            exposeCloudHolder, exposeVpnHolder, configureVncHolder, remoteAdminHolder, refreshingHolder, activatingHolder,
            routerTabHolder, wizStepsHolder,
        )
    }

    // Re-checks the tunnel to the current router unless another operation is running.
    fun probe(silent: Boolean = false) {
        // With no router loaded there is nothing to check, so the call does nothing.
        val router = routerState ?: return
        // A check is skipped while activation, reset or manual creation runs, so reachability is
        // not overwritten mid-operation.
        if (activating || checking || creatingManual) return
        scope.launch {
            refreshing = true
            try {
                reachability = repository.checkReachability(router)
                // Silent calls leave the current error text untouched on both success and failure,
                // while normal calls clear it on success or replace it with the exception message.
                if (!silent) error = null
            } catch (e: Exception) {
                if (!silent) error = e.message
            } finally {
                // Reset in finally so a failed check still re-enables the buttons and lets the
                // tunnel state leave CHECKING.
                refreshing = false
            }
        }
    }

    // A null id clears both the router and its keen device JSON, while a lookup that returns null
    // leaves the previous router in place.
    LaunchedEffect(activeRouterId) {
        val id = activeRouterId ?: run {
            routerState = null; keenDevicesJson = null
            return@LaunchedEffect
        }
        repository.getRouter(id)?.let { routerState = it; keenDevicesJson = it.keenDevicesJson }
    }
    // Because activating and checking are keys, the reset flow runs this twice: when checking
    // turns true probe returns at its guard, and when it turns false a real check starts.
    LaunchedEffect(networkRevision, connectionKind, activating, checking) {
        routerState?.let {
            user = it.username
            pass = it.password
            sshP = it.sshPort.toString()
            winP = it.winboxPort.toString()
        }
        probe()
        // Cleared right after probe launches, not when it finishes; refreshing covers the
        // in-flight period. If routerState was still null here, reachability stays null and the
        // hero keeps showing CHECKING.
        requestInProgress = false
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.md),
    ) {
        JpScreenHeader(Strings.remote, subtitle = routerState?.displayLabel())

        routerState?.let { router ->
            // The tunnel state is only final once no check is pending and a reachability result exists.
            val tunnelState = if (!refreshing && !requestInProgress && reachability != null) {
                // Example: remote true gives UP even without a gateway, while remote false gives
                // NOT_CONFIGURED when hasGateway is false and DOWN otherwise.
                if (reachability?.remote == true) TunnelState.UP
                else if (!router.hasGateway()) TunnelState.NOT_CONFIGURED
                else TunnelState.DOWN
            } else {
                TunnelState.CHECKING
            }
            val label = when (tunnelState) {
                TunnelState.UP -> "Tunnel distant actif"
                TunnelState.DOWN -> "Tunnel distant coup\u00e9"
                TunnelState.NOT_CONFIGURED -> "Acc\u00e8s distant \u00e0 activer"
                TunnelState.CHECKING -> "V\u00e9rification du tunnel\u2026"
            }
            val endpoint = router.vpnEndpoint(RouterProtocol.API) ?: "Aucune adresse distante enregistr\u00e9e"
            // Latency reaches the hero only when it is non-negative and the router answered
            // remotely; otherwise null is passed.
            val latency = reachability?.latencyMs?.takeIf { it >= 0 && reachability?.remote == true }
            RemoteTunnelHero(tunnelState, label, endpoint, latency, router.boardName)
        }

        // The banner shows while any busy flag is set, and its title switches to the preparation
        // text only during activation.
        if (requestInProgress || refreshing || checking || activating || creatingManual) {
            JpStageProgress(
                if (activating) "Pr\u00e9paration de l\u2019acc\u00e8s distant\u2026" else "V\u00e9rification du site\u2026",
                null,
                detail = "L\u2019\u00e9tat est confirm\u00e9 apr\u00e8s r\u00e9ponse du routeur.",
            )
        }

        Text(
            Strings.remoteAccessHint,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )

        error?.let {
            JpCard(containerColor = ObteLinColors.error.copy(alpha = 0.08f)) {
                Text(it, color = ObteLinColors.error)
            }
        }

        msg?.let { Text(it, color = MaterialTheme.colorScheme.primary) }

        // The notice only applies to the router it was raised for.
        val notice = activationNotice?.takeIf { it.first == activeRouterId }?.second
        // The repository's notice is a pair of router id and text; a notice raised for another
        // router is dropped here.
        notice?.let {
            JpCard { Text(it) }
        }

        if (routerState == null) {
            JpCard { Text("Aucun routeur s\u00e9lectionn\u00e9") }
            // Ends the column early when no router is selected; the reset dialog below the column
            // is still composed.
            return@Column
        }
        // The null case returned just above, and routerState is read within the same composition,
        // so the assertion holds.
        val router = routerState!!

        val endpoint = router.vpnEndpoint(RouterProtocol.API)
        val remoteUp = reachability?.remote == true
        // Green tint when reachable, red tint once a result says unreachable and no refresh runs,
        // and neutral while no result exists or a refresh is pending.
        JpCard(
            containerColor = if (remoteUp) ObteLinColors.success.copy(alpha = 0.12f)
            else if (reachability != null && !refreshing) ObteLinColors.error.copy(alpha = 0.08f)
            else ObteLinColors.surfaceElevated,
        ) {
            Text(endpoint ?: "\u2014", style = MaterialTheme.typography.titleSmall)
            // Busy states are tested first so an old result is not shown as current while a new
            // check runs.
            Text(
                when {
                    refreshing || requestInProgress -> "V\u00e9rification\u2026"
                    remoteUp -> "Joignable \u00e0 distance"
                    reachability != null -> "Injoignable \u00e0 distance"
                    else -> "\u00c9tat inconnu"
                },
                style = MaterialTheme.typography.bodySmall,
            )
        }

        JpCard {
            Text("Activation de l\u2019acc\u00e8s distant", style = MaterialTheme.typography.titleMedium)
            wizSteps.forEach { step -> Text(step.title, style = MaterialTheme.typography.bodySmall) }
            // Opening the wizard also clears check-only mode; the button stays disabled while
            // activation, reset or manual creation runs.
            Button(
                onClick = { showWizard = true; wizCheckOnly = false },
                enabled = !activating && !checking && !creatingManual,
            ) { Text("Activer") }
            TextButton(onClick = { showResetDialog = true }) { Text("R\u00e9initialiser") }
            // Appears only once a diagnosis exists and shares its toString text.
            diagnosis?.let { current ->
                TextButton(onClick = { shareHelper.shareText(current.toString()) }) { Text("Partager le diagnostic") }
            }
        }

        // The wizard that Activer opens: the VPN card (activation, repair, addresses, removal), a
        // new check, the protocols, the router's health and its credentials.
        if (showWizard) {
            JpCard {
                RemoteAccessVpnCardContent(
                    router, scope, repository, activeRouterIdState, activatingHolder, checkingHolder, creatingManualHolder,
                    localHostInput, showAdvancedHolder, reachabilityHolder, refreshingHolder, routerStateHolder, remoteHostInput,
                    sshPHolder, winPHolder, viewportHolder, exposeCloudHolder, exposeVpnHolder, configureVncHolder, remoteAdminHolder,
                    errorHolder, alternativeHolder, cloudPortsHolder, probeJob, requestInProgressHolder, msgHolder, wizStepsHolder,
                    showWizardHolder, healthJob, activationJob, confirmRemoveRemote, shareHelper, diagnosisHolder, actionJob,
                ).invoke(this)
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            RemoteAccessScreenReprobe(
                                requestInProgressHolder, activatingHolder, checkingHolder, creatingManualHolder, probeJob, refreshingHolder,
                                repository, routerStateHolder, localHostInput, remoteHostInput, sshPHolder, winPHolder, viewportHolder,
                                exposeCloudHolder, exposeVpnHolder, configureVncHolder, remoteAdminHolder, scope, errorHolder,
                                reachabilityHolder, alternativeHolder, cloudPortsHolder,
                            )
                        }
                    },
                    enabled = !requestInProgress && !activating && !checking && !creatingManual,
                ) { RemoteAccessProbeContent(refreshingHolder) }
            }
            JpCard {
                with(
                    RemoteAccessProtocolsSection(
                        router, scope, repository, refreshingHolder, activatingHolder, checkingHolder, creatingManualHolder, errorHolder,
                        reachabilityHolder, alternativeHolder, cloudPortsHolder, routerStateHolder, probeJob, msgHolder,
                        requestInProgressHolder, localHostInput, remoteHostInput, sshPHolder, winPHolder, viewportHolder,
                        exposeCloudHolder, exposeVpnHolder, configureVncHolder, remoteAdminHolder, actionJob,
                    ),
                ) { invoke() }
            }
            JpCard { RemoteAccessHealthContent(repository, scope, activatingHolder, checkingHolder, creatingManualHolder, healthJob, health) }
            JpCard {
                RemoteAccessCredentialsSection(
                    scope, repository, userHolder, requestInProgressHolder, creatingManualHolder, activatingHolder, checkingHolder,
                    passHolder, credError, credMessage, refreshingHolder, routerStateHolder, localHostInput, remoteHostInput,
                    sshPHolder, winPHolder, viewportHolder, exposeCloudHolder, exposeVpnHolder, configureVncHolder, remoteAdminHolder,
                    errorHolder, reachabilityHolder, alternativeHolder, cloudPortsHolder, probeJob, credJob,
                )
            }
        }

        // The busy flags are folded into one boolean for the card, and the probe lambda lets the
        // card trigger a fresh check.
        ManagementAccessCard(
            router,
            alternative + cloudPorts,
            requestInProgress || refreshing || checking || activating || creatingManual,
            { probe() },
            onSelectTarget,
            onClose,
        )

        // Credential errors force the advanced section open so they can be corrected.
        val credentialsError = error?.lowercase()?.let { "identifiant" in it || "mot de passe" in it } == true

        TextButton(onClick = { showAdvanced = !showAdvanced }) {
            Text(if (showAdvanced) "Masquer les r\u00e9glages avanc\u00e9s" else "R\u00e9glages avanc\u00e9s")
        }

        // Example: an error "Mot de passe incorrect" lowercases to contain "mot de passe", so the
        // section opens with a red tint even if the toggle says hidden.
        if (showAdvanced || credentialsError) {
            JpCard(
                containerColor = if (credentialsError) ObteLinColors.error.copy(alpha = 0.08f) else ObteLinColors.surfaceElevated,
            ) {
                OutlinedTextField(value = user, onValueChange = { user = it }, label = { Text("Identifiant") })
                OutlinedTextField(value = pass, onValueChange = { pass = it }, label = { Text("Mot de passe") })
                // Disabled while any check or operation runs, including a plain refresh.
                Button(
                    onClick = {
                        scope.launch {
                            updateCredentials(
                                repository, creatingManualHolder, errorHolder, msgHolder, userHolder, passHolder, routerStateHolder,
                                localHostInput, remoteHostInput, sshPHolder, winPHolder, viewportHolder, exposeCloudHolder,
                                exposeVpnHolder, configureVncHolder, remoteAdminHolder, scope, refreshingHolder, activatingHolder,
                                checkingHolder, credError, reachabilityHolder, alternativeHolder, cloudPortsHolder, probeJob,
                            )
                        }
                    },
                    enabled = !refreshing && !activating && !checking && !creatingManual,
                ) { Text("Enregistrer et v\u00e9rifier") }
            }
        }

        diagnosis?.let {
            JpCard(containerColor = ObteLinColors.surfaceElevated) {
                Text(it.summary, style = MaterialTheme.typography.bodySmall)
            }
        }

        JpCard {
            TextButton(
                onClick = { scope.launch { techMsg = repository.remoteDiagnosticReport() } },
                enabled = !activating && !checking && !creatingManual,
            ) { Text("Rapport technique") }
            techMsg?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }

        JpCard {
            OutlinedTextField(value = sshP, onValueChange = { sshP = it }, label = { Text("Port SSH") })
            OutlinedTextField(value = winP, onValueChange = { winP = it }, label = { Text("Port Winbox") })
            Button(
                onClick = { probe() },
                enabled = !refreshing && !activating && !checking && !creatingManual,
            ) { Text("V\u00e9rifier") }
        }

        JpCard {
            TextButton(
                onClick = { msg = null; error = null; probe() },
                enabled = !requestInProgress && !checking && !activating && !creatingManual && !refreshing,
            ) { Text("Relancer la v\u00e9rification") }
        }

        // The second argument is true only when no request, check, activation, manual creation or
        // refresh is running.
        RemoteMaintenanceCard(
            router,
            !requestInProgress && !checking && !activating && !creatingManual && !refreshing,
        )

        // A small spinner shown only while the reset coroutine holds checking.
        if (checking) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp))
                Text("  ...", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }

    // The removal the VPN card asks for, confirmed here.
    if (confirmRemoveRemote.value) {
        AlertDialog(
            onDismissRequest = { confirmRemoveRemote.value = false },
            confirmButton = {
                ConfirmButton(
                    scope, repository, confirmRemoveRemote, checkingHolder, errorHolder, msgHolder, routerStateHolder, localHostInput,
                    remoteHostInput, sshPHolder, winPHolder, viewportHolder, exposeCloudHolder, exposeVpnHolder, configureVncHolder,
                    remoteAdminHolder, refreshingHolder, activatingHolder, creatingManualHolder, reachabilityHolder, alternativeHolder,
                    cloudPortsHolder, probeJob, actionJob,
                )
            },
            dismissButton = { TextButton(onClick = { confirmRemoveRemote.value = false }) { Text(Strings.cancel) } },
            title = { Text(Strings.removeRemoteConnection) },
            text = { Text(Strings.removeRemoteConnectionConfirm) },
        )
    }

    // Composed outside the column, so its visibility depends only on showResetDialog.
    if (showResetDialog) {
        AlertDialog(
            onDismissRequest = { showResetDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showResetDialog = false
                    scope.launch {
                        // Setting checking disables the buttons, shows the banner and restarts the
                        // second effect.
                        checking = true
                        try {
                            // Uses whatever router is current when the coroutine runs.
                            routerState?.let { repository.resetRemoteAccess(it) }
                            msg = "Acc\u00e8s distant r\u00e9initialis\u00e9"
                        } catch (e: Exception) {
                            error = e.message
                        } finally {
                            checking = false
                        }
                        // Called after finally, so checking is already false and probe's guard
                        // lets it run, whether the reset succeeded or threw.
                        probe()
                    }
                }) { Text("Confirmer") }
            },
            dismissButton = {
                TextButton(onClick = { showResetDialog = false }) { Text("Annuler") }
            },
            title = { Text("R\u00e9initialiser l\u2019acc\u00e8s distant ?") },
            text = { Text("La configuration distante du routeur sera recr\u00e9\u00e9e.") },
        )
    }
}

/*
 * Runs the remote-access activation for the active router and mirrors its progress into the wizard
 * step list held in Compose state. It first resets the busy, message, success, step and connecting
 * states. It then stops the running probe and health jobs and checks that the edited host matches
 * the saved one. Repository progress callbacks set per-step statuses and mark the router as
 * locally reachable once the local connection step is done. Failures become a user message and
 * close out the remaining steps, and the screen is refreshed in every case before a new probe is
 * started.
 */
// Stops the running jobs, activates remote access while reporting progress into the
// wizard steps, then refreshes the screen and probes the router again.
internal suspend fun activateRemoteAccess(
    repo: RouterRepository,
    activating: MutableState<Boolean>,
    error: MutableState<String?>,
    message: MutableState<String?>,
    wizSteps: MutableState<List<WizStep>>,
    wizVisible: MutableState<Boolean>,
    probeJob: MutableState<Job?>,
    healthJob: MutableState<Job?>,
    localHostInput: MutableState<String>,
    reach: MutableState<RouterReachability?>,
    router: MutableState<RouterConfig?>,
    remoteHostInput: MutableState<String>,
    sshPortInput: MutableState<String>,
    winboxPortInput: MutableState<String>,
    webPortInput: MutableState<String>,
    gwApiPortInput: MutableState<String>,
    gwWinboxPortInput: MutableState<String>,
    gwSshPortInput: MutableState<String>,
    gwWebPortInput: MutableState<String>,
    scope: CoroutineScope,
    probing: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    credBusy: MutableState<Boolean>,
    statuses: MutableState<List<ProtocolStatus>>,
    publicStatuses: MutableState<List<ProtocolStatus>>
) {
    activating.value = true
    error.value = null
    message.value = null
    wizSteps.value = initialWizSteps()
    wizVisible.value = true
    try {
        // cancelAndJoin waits until each earlier job has actually finished, so neither can still
        // be writing to these states while the new activation runs.
        probeJob.value?.cancelAndJoin()
        healthJob.value?.cancelAndJoin()
        val selected = repo.getActiveRouter()
            ?: throw RemoteActivationException("Sélectionnez un routeur.")
        // Both sides are trimmed, so a host field that differs only by surrounding spaces still
        // counts as saved; any other difference stops activation before the repository is called.
        if (localHostInput.value.trim() != selected.host.trim()) {
            throw RemoteActivationException("Enregistrez l\u2019adresse locale modifiée avant d\u2019activer l\u2019accès.")
        }
        val result = repo.activateRemoteAccess { progress ->
            if (progress.stage == RemoteAccessStage.LocalConnection &&
                progress.state == RemoteAccessStepState.Done
            ) {
                // With no reachability yet, a default RouterReachability is used as the base, so
                // only local is changed to true.
                val current =
                    reach.value ?: RouterReachability()
                reach.value = current.copy(local = true)
            }
            val status = when (progress.state) {
                RemoteAccessStepState.Running -> WizStatus.Running
                RemoteAccessStepState.Done -> WizStatus.Done
                RemoteAccessStepState.Failed -> WizStatus.Failed
            }
            // The stage ordinal is used as the step index, so the order of RemoteAccessStage
            // entries must match the order of the steps from initialWizSteps.
            setWiz(wizSteps, progress.stage.ordinal, status, progress.detail)
        }
        message.value = (
            if (result == RemoteAccessOutcome.Connected) {
                "Connexion distante authentifiée. Vous pouvez utiliser les outils ci-dessous."
            } else {
                "Installation envoyée. Le tunnel n\u2019est pas encore confirmé : testez à nouveau avant de réparer."
            }
        )
    } catch (e: CancellationException) {
        // Cancellation is rethrown rather than shown as an error, so the finally block still runs
        // but the probe at the end is skipped.
        throw e
    } catch (e: Exception) {
        error.value = remoteActivationError(e, router.value?.host)
        // If no progress ever arrived, every step is still Pending, so step 0 is marked Failed
        // with the message to show where the flow stopped.
        if (wizSteps.value.none { it.status != WizStatus.Pending }) {
            setWiz(
                wizSteps,
                0,
                WizStatus.Failed,
                error.value
            )
        }
        // Steps are closed out, for example [Done, Running, Pending] becomes [Done, Failed,
        // Skipped], with the failed step carrying the error message or an empty string.
        wizSteps.value = (
            wizSteps.value.map { step ->
                when (step.status) {
                    WizStatus.Running -> step.copy(
                        status = WizStatus.Failed,
                        detail = error.value.orEmpty()
                    )
                    WizStatus.Pending -> step.copy(
                        status = WizStatus.Skipped,
                        detail = "Étape non exécutée"
                    )
                    else -> step
                }
            }
        )
    } finally {
        // This runs on success, on a caught failure and on cancellation, so busy is released and
        // the screen reloads in every case.
        activating.value = false
        refresh(
            repo, router, localHostInput,
            remoteHostInput, sshPortInput, winboxPortInput, webPortInput, gwApiPortInput, gwWinboxPortInput, gwSshPortInput, gwWebPortInput
        )
    }
    // This is reached only when no exception escaped, that is after success or a caught failure
    // but never after cancellation.
    probe(
        scope, probing, activating, busy, credBusy, error,
        repo, reach, statuses, publicStatuses, router, probeJob, false
    )
}

/*
 * Two suspend handlers for the remote-access screen: one removes the active router's remote
 * connection, the other tests and saves new credentials. Both work on the router that is active
 * when they start, write progress and outcome into the shared MutableState holders, and ignore or
 * reject the result if another router becomes active meanwhile. Each one runs a timed repository
 * call, then refresh on success, and then probe after the busy flag is cleared.
 */
internal suspend fun removeRemoteConnection(
    repository: RouterRepository,
    removeBusy: MutableState<Boolean>,
    removeError: MutableState<String?>,
    removeStatus: MutableState<String?>,
    config: MutableState<RouterConfig?>,
    remoteHost: MutableState<String>,
    remotePort: MutableState<String>,
    remoteGatewayHttpPort: MutableState<String>,
    remoteGatewayHttpsPort: MutableState<String>,
    remoteUsername: MutableState<String>,
    remotePassword: MutableState<String>,
    rcLabel: MutableState<String>,
    rcNote: MutableState<String>,
    rcStatusDetail: MutableState<String>,
    scope: CoroutineScope,
    probeInFlight: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    credentialsBusy: MutableState<Boolean>,
    reachability: MutableState<RouterReachability?>,
    vpnStatuses: MutableState<List<ProtocolStatus>>,
    probeUnpublishedStatuses: MutableState<List<ProtocolStatus>>,
    probeJob: MutableState<Job?>
) {
    // Capturing only the id lets the check after cleanup notice a site switch. With no active
    // router, the function returns before touching any state and before probe.
    val expectedRouterId = repository.activeRouter?.id ?: return
    removeBusy.value = true
    removeError.value = null
    removeStatus.value = null
    try {
        // A null result means the 90-second limit ran out. It becomes a RemoteActivationException,
        // which the generic catch below turns into removeError.
        val cleanup = withTimeoutOrNull(90_000) {
            runCatching {
                repository.removeRemoteConfig().getOrThrow()
                // If fetching the state fails, getOrElse yields true, so the check also fails.
                // Removal is confirmed only when the router positively reports no remote link, and
                // the IllegalStateException stays inside the runCatching result.
                check(!repository.fetchRemoteAccessState().getOrElse { true }) {
                    "Impossible de confirmer l'absence de liaison distante."
                }
            }
        } ?: throw RemoteActivationException("Le nettoyage n\u2019a pas été confirmé à temps. Vérifiez le routeur avant de relancer.")
        // This rethrows a disable or confirmation failure that was captured above, so it reaches
        // the same error path as a timeout.
        cleanup.getOrThrow()
        // This runs before any local setting is cleared, so the remote settings of a newly
        // selected site are never wiped.
        check(repository.activeRouter?.id == expectedRouterId) { "Le site actif a changé" }

        // The local remote host and gateway ports are reset only after the router confirms the
        // removal.
        repository.useRemote = false
        repository.setRemoteHost("", false)
        repository.setRemoteGatewayPorts(0, 0, 0, 0)
        removeStatus.value = Strings.remoteConnectionRemoved
        refresh(
            repository, config, remoteHost, remotePort, remoteGatewayHttpPort, remoteGatewayHttpsPort, remoteUsername, remotePassword,
            rcLabel, rcNote, rcStatusDetail,
        )
    } catch (exc: CancellationException) {
        // Rethrowing keeps coroutine cancellation from being swallowed by the generic catch. In
        // that case probe is also skipped.
        throw exc
    } catch (exc: Exception) {
        removeError.value = remoteActivationError(exc)
    } finally {
        // The busy flag is cleared before probe, which receives removeBusy.
        removeBusy.value = false
    }
    // Probe runs after both success and handled failure.
    probe(
        scope, probeInFlight, refreshing, removeBusy, credentialsBusy, removeError,
        repository, reachability, vpnStatuses, probeUnpublishedStatuses, config, probeJob, false,
    )
}

internal suspend fun updateCredentials(
    repository: RouterRepository,
    credentialsBusy: MutableState<Boolean>,
    credentialsError: MutableState<String?>,
    credentialsStatus: MutableState<String?>,
    credentialsUsername: MutableState<String>,
    credentialsPassword: MutableState<String>,
    config: MutableState<RouterConfig?>,
    remoteHost: MutableState<String>,
    remotePort: MutableState<String>,
    remoteGatewayHttpPort: MutableState<String>,
    remoteGatewayHttpsPort: MutableState<String>,
    remoteUsername: MutableState<String>,
    remotePassword: MutableState<String>,
    rcLabel: MutableState<String>,
    rcNote: MutableState<String>,
    rcStatusDetail: MutableState<String>,
    scope: CoroutineScope,
    probeInFlight: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    removeBusy: MutableState<Boolean>,
    removeError: MutableState<String?>,
    reachability: MutableState<RouterReachability?>,
    vpnStatuses: MutableState<List<ProtocolStatus>>,
    probeUnpublishedStatuses: MutableState<List<ProtocolStatus>>,
    probeJob: MutableState<Job?>,
) {
    val attempt = repository.activeRouter ?: return
    credentialsBusy.value = true
    credentialsError.value = null
    credentialsStatus.value = null
    // Only the username is trimmed. The password is sent exactly as typed.
    val candidate = attempt.copy(
        username = credentialsUsername.value.trim(),
        password = credentialsPassword.value,
    )
    try {
        // A null result after 30 seconds is thrown and then reported through credentialsError with
        // the router's host.
        val result = withTimeoutOrNull(30_000L) {
            repository.updateCredentials(candidate)
        } ?: throw RemoteActivationException("Le test des identifiants a dépassé 30 secondes. Aucune confirmation reçue.")
        // Ignore the outcome if another site became active meanwhile.
        if (repository.activeRouter?.id != attempt.id) return
        // Success clears just the password field and reloads the screen fields through refresh. A
        // failed Result is formatted with the host captured before the call.
        result.fold(
            onSuccess = {
                credentialsStatus.value = Strings.credentialsUpdated
                credentialsPassword.value = ""
                refresh(
                    repository, config, remoteHost, remotePort, remoteGatewayHttpPort, remoteGatewayHttpsPort, remoteUsername, remotePassword,
                    rcLabel, rcNote, rcStatusDetail,
                )
            },
            onFailure = { credentialsError.value = remoteActivationError(it, attempt.host) },
        )
    } catch (exc: CancellationException) {
        throw exc
    } catch (exc: Exception) {
        credentialsError.value = remoteActivationError(exc, attempt.host)
    } finally {
        credentialsBusy.value = false
    }
    // Unlike the removal path, the trailing argument is left at its default.
    probe(
        scope, probeInFlight, refreshing, removeBusy, credentialsBusy, removeError,
        repository, reachability, vpnStatuses, probeUnpublishedStatuses, config, probeJob,
    )
}

/*
 * Draws one protocol entry as a Compose row, with the title, one or two reachability chips and a
 * subtitle on the left and one or two outlined buttons stacked on the right. The caller owns all
 * state: the row only reads the nullable ProtocolStatus values and passes clicks to the given
 * lambdas.
 */
// One row of the protocol list: a name with its status chips and
// subtitle on the left, and the action buttons on the right.
@Composable
internal fun ProtocolRow(
    title: String,
    subtitle: String,
    status: ProtocolStatus?,
    primaryLabel: String,
    onPrimaryClick: () -> Unit,
    secondaryStatus: ProtocolStatus? = null,
    secondaryLabel: String? = null,
    onSecondaryClick: (() -> Unit)? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = ObteLinSpacing.xxs),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the text column all the width the buttons leave, so a long subtitle
        // wraps instead of pushing the buttons out of the row.
        Column(modifier = Modifier.weight(1f)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = title,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                )
                // A null status shows a neutral dash chip, so the first chip is always present;
                // otherwise the reachable flag picks the Active or Error chip.
                when {
                    status == null -> JpStatusChip(label = "—", kind = JpStatusKind.Neutral)
                    status.reachable -> JpStatusChip(label = Strings.reachable, kind = JpStatusKind.Active)
                    else -> JpStatusChip(label = Strings.unreachable, kind = JpStatusKind.Error)
                }
                // The second chip appears only when secondaryStatus is given and has no neutral
                // state; the globe prefix sets it apart from the first chip.
                if (secondaryStatus != null) {
                    JpStatusChip(
                        label = "🌐 " + if (secondaryStatus.reachable) Strings.reachable else Strings.unreachable,
                        kind = if (secondaryStatus.reachable) JpStatusKind.Active else JpStatusKind.Error,
                    )
                }
            }
            Text(
                text = subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Alignment.End keeps both buttons flush right when their labels differ in width.
        Column(
            verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.xxs),
            horizontalAlignment = Alignment.End,
        ) {
            OutlinedButton(onClick = onPrimaryClick, shape = MaterialTheme.shapes.medium) {
                Text(primaryLabel)
            }
            // The second button needs both a label and a handler, so passing only one of them
            // hides it.
            if (secondaryLabel != null && onSecondaryClick != null) {
                OutlinedButton(onClick = onSecondaryClick, shape = MaterialTheme.shapes.medium) {
                    Text(secondaryLabel)
                }
            }
        }
    }
}
