/*
 * Draws the body of a router's remote-access (VPN) card in Jetpack Compose and handles its
 * buttons. The class keeps no state of its own. Every flag, input, job and result is a
 * MutableState that the caller passes in. Reads of these states trigger recomposition, and writes
 * are seen by every other holder. The card shows reachability pills, a switch for preferring the
 * remote address, buttons to test and to set up or repair remote access, the activation wizard's
 * steps, an advanced section with address and port fields, and buttons to copy and diagnose. Each
 * handler saves its change through the repository, then calls refresh and probe. Flags such as
 * activating, busy, credBusy, probing and initializing disable the buttons while another operation
 * runs.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.AccessPath
import com.obtelin.ticket.domain.model.ProtocolStatus
import com.obtelin.ticket.domain.model.RemoteAccessDiagnosis
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterProtocol
import com.obtelin.ticket.domain.model.RouterReachability
import com.obtelin.ticket.domain.model.managementConnectionSheet
import com.obtelin.ticket.platform.ShareHelper
import com.obtelin.ticket.platform.localGatewayIps
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.components.JpReachPill
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Gathers one router config, the coroutine scope, the repository, the share helper and all the
 * shared state holders, so that the composable body and the private handlers below use the same
 * objects. cfg is fixed for the life of the instance. Everything read from it, such as host,
 * useRemote, gateway presence and the copied sheet, comes from the config the instance was built
 * with, not from routerState.
 */
internal class RemoteAccessVpnCardContent(
    private val cfg: RouterConfig,
    private val scope: CoroutineScope,
    private val repo: RouterRepository,
    private val activeRouterIdState: State<String?>,
    private val activatingState: MutableState<Boolean>,
    private val busyState: MutableState<Boolean>,
    private val credBusyState: MutableState<Boolean>,
    private val localHostInputState: MutableState<String>,
    private val showAdvancedState: MutableState<Boolean>,
    private val reachState: MutableState<RouterReachability?>,
    private val probingState: MutableState<Boolean>,
    private val routerState: MutableState<RouterConfig?>,
    private val remoteHostInputState: MutableState<String>,
    private val sshPortInputState: MutableState<String>,
    private val winboxPortInputState: MutableState<String>,
    private val webPortInputState: MutableState<String>,
    private val gwApiPortInputState: MutableState<String>,
    private val gwWinboxPortInputState: MutableState<String>,
    private val gwSshPortInputState: MutableState<String>,
    private val gwWebPortInputState: MutableState<String>,
    private val errorState: MutableState<String?>,
    private val statusesState: MutableState<List<ProtocolStatus>>,
    private val publicStatusesState: MutableState<List<ProtocolStatus>>,
    private val probeJobState: MutableState<Job?>,
    private val initializingState: MutableState<Boolean>,
    private val messageState: MutableState<String?>,
    private val wizStepsState: MutableState<List<WizStep>>,
    private val wizVisibleState: MutableState<Boolean>,
    private val healthJobState: MutableState<Job?>,
    private val activationJobState: MutableState<Job?>,
    private val confirmRemoveRemoteState: MutableState<Boolean>,
    private val share: ShareHelper,
    private val diagnosisState: MutableState<RemoteAccessDiagnosis?>,
    private val actionJobState: MutableState<Job?>,
) {
    // Body of the VPN configuration card; cardScope is the card's column receiver.
    @Composable
    fun invoke(cardScope: ColumnScope) {
        // The header and the first hint are static French text. Only the values interpolated
        // further down change with state.
        JpSectionHeader("Configurer et réparer le VPN")
        Text(
            text = "Connectez le téléphone au Wi-Fi fourni par ce MikroTik. Aucun câble LAN n’est nécessaire. Si un portail hotspot apparaît, connectez-vous aussi à ce portail pour accéder à Internet.",
            style = MaterialTheme.typography.bodySmall,
        )
        // Gateway addresses are looked up again whenever the active router changes.
        val ips: List<String> = remember(activeRouterIdState.value) { localGatewayIps() }
        val localGateway: String? = ips.firstOrNull()?.takeIf { ip -> ip != cfg.host }
        if (localGateway != null) {
            // This shortcut checks only activating, busy and credBusy. It stays usable during a
            // probe or initialization, because it just prefills a field and saves nothing.
            TextButton(
                onClick = { useLocalGateway(localGateway) },
                enabled = !activatingState.value && !busyState.value && !credBusyState.value,
            ) {
                Text(
                    text = "IP du MikroTik Wi-Fi : $localGateway",
                    style = MaterialTheme.typography.bodySmall,
                    color = ObteLinColors.cyan,
                )
            }
        }
        // The API endpoint line appears only when vpnEndpoint returns a non-null value for
        // RouterProtocol.API. Otherwise the line is left out entirely, not shown empty.
        val vpnLink: String? = cfg.vpnEndpoint(RouterProtocol.API)
        if (vpnLink != null) {
            Text(
                text = Strings.remoteVpnLink + ": " + vpnLink,
                style = MaterialTheme.typography.titleSmall,
                color = ObteLinColors.cyan,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Before any probe result exists, reachState is null and the local pill shows as
            // unreachable through the false default.
            JpReachPill(
                Strings.localReachable,
                reachState.value?.local ?: false,
            )
            // The remote pill is shown when the last probe reported a remote path, or when the
            // config already has a gateway. A router with neither gets only the local pill. A null
            // reachState shows the remote pill as unreachable.
            if (reachState.value?.hasRemote == true || cfg.hasGateway()) {
                JpReachPill(
                    Strings.remoteReachable,
                    reachState.value?.remote == true,
                )
            }
            // The small spinner sits in the same row as the pills, so it marks that those results
            // are being renewed.
            if (probingState.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    strokeWidth = 2.dp,
                )
            }
        }
        // Latency and the connected-via line are both drawn from the latest reachState. When
        // connectedViaHost returns null, the via line is omitted.
        LatencyText(reachState.value)
        val viaLink: String? = connectedViaHost(cfg, reachState.value)
        if (viaLink != null) {
            Text(
                text = Strings.connectedVia + ": " + viaLink,
                style = MaterialTheme.typography.bodySmall,
                color = ObteLinColors.success,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
            ) {
                Text(
                    text = Strings.preferRemote,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                )
                // The caption follows cfg.useRemote from the snapshot. It changes only when the
                // card is built again with a newer config.
                Text(
                    text = if (cfg.useRemote) Strings.remoteMode else Strings.localMode,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Toggling saves the choice first, then calls refresh with the repository and every
            // input state, then calls probe, so the repository already holds the new preference
            // when those run. The switch is disabled without a gateway and whenever any of the
            // five activity flags is set, so two probes or a probe during activation cannot be
            // started from here.
            Switch(
                checked = cfg.useRemote,
                onCheckedChange = { checked ->
                    repo.setUseRemote(checked)
                    refresh(
                        repo,
                        routerState,
                        localHostInputState,
                        remoteHostInputState,
                        sshPortInputState,
                        winboxPortInputState,
                        webPortInputState,
                        gwApiPortInputState,
                        gwWinboxPortInputState,
                        gwSshPortInputState,
                        gwWebPortInputState,
                    )
                    probe(
                        scope,
                        probingState,
                        activatingState,
                        busyState,
                        credBusyState,
                        errorState,
                        repo,
                        reachState,
                        statusesState,
                        publicStatusesState,
                        routerState,
                        probeJobState,
                    )
                },
                enabled = cfg.hasGateway() && !initializingState.value && !activatingState.value && !busyState.value && !credBusyState.value && !probingState.value,
            )
        }
        // The text shows the saved cfg.host, not the possibly edited local-address field.
        Text(
            text = "Restez sur le Wi-Fi/LAN du routeur. L’adresse enregistrée est " + cfg.host + ". La réparation peut interrompre temporairement le VPN ; chaque étape indique sa progression.",
            style = MaterialTheme.typography.bodySmall,
        )
        // idle is true only when none of the five operation flags is set. Only the test button
        // uses it. The other buttons repeat the same check inline.
        val idle: Boolean =
            !initializingState.value &&
                !probingState.value &&
                !busyState.value &&
                !activatingState.value &&
                !credBusyState.value
        // A manual test calls probe with the same arguments the switch uses.
        OutlinedButton(
            onClick = {
                probe(
                    scope,
                    probingState,
                    activatingState,
                    busyState,
                    credBusyState,
                    errorState,
                    repo,
                    reachState,
                    statusesState,
                    publicStatusesState,
                    routerState,
                    probeJobState,
                )
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = idle,
        ) {
            Text("Tester la connexion")
        }
        // With a gateway already configured the button reads as reactivate, otherwise as enable.
        // Both labels lead to the same startActivation.
        val repairLabel: String =
            if (cfg.hasGateway()) {
                Strings.reactivateRemoteAccessCta
            } else {
                Strings.enableRemoteAccessCta
            }
        // The activation button uses the full five-flag guard, so activation cannot start over a
        // probe or another operation.
        JpPrimaryButton(
            text = repairLabel,
            onClick = {
                startActivation()
            },
            enabled = !initializingState.value && !activatingState.value && !busyState.value && !credBusyState.value && !probingState.value,
        )
        // The wizard panel appears only while wizVisibleState is true. Its rows come from
        // wizStepsState, in list order.
        if (wizVisibleState.value) {
            Column(
                verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm),
            ) {
                Text(
                    text = Strings.wizSubtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                for (step in wizStepsState.value) {
                    WizStepRow(step)
                }
                // The close button is hidden while activation runs, so the steps cannot be
                // dismissed mid-run. Closing only hides the panel and leaves the step list in
                // state.
                if (!activatingState.value) {
                    OutlinedButton(
                        onClick = { wizVisibleState.value = false },
                        modifier = Modifier.fillMaxWidth(),
                        shape = MaterialTheme.shapes.medium,
                    ) {
                        Text("Fermer")
                    }
                }
            }
        }
        // Showing or hiding the advanced section ignores probing and initializing, like the
        // gateway shortcut.
        TextButton(
            onClick = { showAdvancedState.value = !showAdvancedState.value },
            enabled = !activatingState.value && !busyState.value && !credBusyState.value,
        ) {
            Text(
                text = if (showAdvancedState.value) Strings.hideAdvanced else Strings.advancedSettings,
                style = MaterialTheme.typography.bodySmall,
                color = ObteLinColors.cyan,
            )
        }
        if (showAdvancedState.value) {
            // Address fields accept any text. They are checked only when Apply is pressed, in
            // applySettings.
            OutlinedTextField(
                value = localHostInputState.value,
                onValueChange = { localHostInputState.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Adresse locale") },
                singleLine = true,
                shape = MaterialTheme.shapes.medium,
            )
            OutlinedTextField(
                value = remoteHostInputState.value,
                onValueChange = { remoteHostInputState.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Adresse distante") },
                singleLine = true,
                shape = MaterialTheme.shapes.medium,
            )
            // Apply is blocked by the full five-flag guard, because it saves settings and starts a
            // probe.
            OutlinedButton(
                onClick = { applySettings() },
                modifier = Modifier.fillMaxWidth(),
                enabled = !initializingState.value && !activatingState.value && !busyState.value && !credBusyState.value && !probingState.value,
                shape = MaterialTheme.shapes.medium,
            ) {
                Text("Appliquer")
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm),
            ) {
                // Port fields keep digits only.
                OutlinedTextField(
                    value = sshPortInputState.value,
                    onValueChange = { value ->
                        sshPortInputState.value = value.filter { it.isDigit() }
                    },
                    modifier = Modifier.weight(1f),
                    label = { Text("SSH") },
                    singleLine = true,
                    shape = MaterialTheme.shapes.medium,
                )
                OutlinedTextField(
                    value = winboxPortInputState.value,
                    onValueChange = { value ->
                        winboxPortInputState.value = value.filter { it.isDigit() }
                    },
                    modifier = Modifier.weight(1f),
                    label = { Text("WinBox") },
                    singleLine = true,
                    shape = MaterialTheme.shapes.medium,
                )
                OutlinedTextField(
                    value = webPortInputState.value,
                    onValueChange = { value ->
                        webPortInputState.value = value.filter { it.isDigit() }
                    },
                    modifier = Modifier.weight(1f),
                    label = { Text("Web") },
                    singleLine = true,
                    shape = MaterialTheme.shapes.medium,
                )
            }
            // The second group of port fields maps to setRemoteGatewayPorts, separate from the
            // SSH, WinBox and Web ports above.
            Text(
                text = Strings.gatewayPortsLabel,
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurface,
            )
            Text(
                text = Strings.gatewayPortsHint,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm),
            ) {
                OutlinedTextField(
                    value = gwApiPortInputState.value,
                    onValueChange = { value ->
                        gwApiPortInputState.value = value.filter { it.isDigit() }
                    },
                    modifier = Modifier.weight(1f),
                    label = { Text("API") },
                    singleLine = true,
                    shape = MaterialTheme.shapes.medium,
                )
                OutlinedTextField(
                    value = gwWinboxPortInputState.value,
                    onValueChange = { value ->
                        gwWinboxPortInputState.value = value.filter { it.isDigit() }
                    },
                    modifier = Modifier.weight(1f),
                    label = { Text("WinBox") },
                    singleLine = true,
                    shape = MaterialTheme.shapes.medium,
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm),
            ) {
                OutlinedTextField(
                    value = gwSshPortInputState.value,
                    onValueChange = { value ->
                        gwSshPortInputState.value = value.filter { it.isDigit() }
                    },
                    modifier = Modifier.weight(1f),
                    label = { Text("SSH") },
                    singleLine = true,
                    shape = MaterialTheme.shapes.medium,
                )
                OutlinedTextField(
                    value = gwWebPortInputState.value,
                    onValueChange = { value ->
                        gwWebPortInputState.value = value.filter { it.isDigit() }
                    },
                    modifier = Modifier.weight(1f),
                    label = { Text("Web") },
                    singleLine = true,
                    shape = MaterialTheme.shapes.medium,
                )
            }
            // Removal is not done here. The button only raises confirmRemoveRemoteState, and a
            // confirmation is expected from whatever observes that flag.
            OutlinedButton(
                onClick = { confirmRemoveRemoteState.value = true },
                modifier = Modifier.fillMaxWidth().padding(
                    top = ObteLinSpacing.sm
                ),
                enabled = !initializingState.value && !busyState.value && !activatingState.value && !credBusyState.value && !probingState.value,
                shape = MaterialTheme.shapes.medium,
            ) {
                Text("Supprimer l’accès distant")
            }
        }
        // Offer the remote path when only the remote address answers.
        if (reachState.value?.local != true) {
            // The shortcut appears only when the remote address answered and remote mode is off.
            // It repeats the switch's sequence with true, behind the same five-flag guard.
            if (reachState.value?.remote == true && !cfg.useRemote) {
                OutlinedButton(
                    onClick = {
                        repo.setUseRemote(true)
                        refresh(
                            repo,
                            routerState,
                            localHostInputState,
                            remoteHostInputState,
                            sshPortInputState,
                            winboxPortInputState,
                            webPortInputState,
                            gwApiPortInputState,
                            gwWinboxPortInputState,
                            gwSshPortInputState,
                            gwWebPortInputState,
                        )
                        probe(
                            scope,
                            probingState,
                            activatingState,
                            busyState,
                            credBusyState,
                            errorState,
                            repo,
                            reachState,
                            statusesState,
                            publicStatusesState,
                            routerState,
                            probeJobState,
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !initializingState.value && !activatingState.value && !busyState.value && !credBusyState.value && !probingState.value,
                    shape = MaterialTheme.shapes.medium,
                ) {
                    Text("Utiliser l’accès distant")
                }
            }
        }
        // The copy and diagnose buttons share one row at equal weight.
        Row(
            horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs),
        ) {
            // Copying needs no guard, because it only reads state and writes the clipboard.
            OutlinedButton(
                onClick = {
                    copyConnectionSheet()
                },
                modifier = Modifier.weight(1f),
                shape = MaterialTheme.shapes.medium,
            ) {
                Text("Copier")
            }
            // runAction receives the flags, the inputs, the job holders and a block. Within that
            // block, the only effect here is to store the diagnosis RemoteAccessDiagnosisLoader reads in
            // diagnosisState for other code to show.
            OutlinedButton(
                onClick = {
                    runAction(
                        scope,
                        initializingState,
                        busyState,
                        activatingState,
                        credBusyState,
                        probingState,
                        errorState,
                        messageState,
                        routerState,
                        repo,
                        localHostInputState,
                        remoteHostInputState,
                        sshPortInputState,
                        winboxPortInputState,
                        webPortInputState,
                        gwApiPortInputState,
                        gwWinboxPortInputState,
                        gwSshPortInputState,
                        gwWebPortInputState,
                        reachState,
                        statusesState,
                        publicStatusesState,
                        probeJobState,
                        actionJobState,
                    ) {
                        RemoteAccessDiagnosisLoader(repo, diagnosisState)()
                    }
                },
                modifier = Modifier.weight(1f),
                enabled = !initializingState.value && !busyState.value && !activatingState.value && !credBusyState.value && !probingState.value,
                shape = MaterialTheme.shapes.medium,
            ) {
                Text("Diagnostiquer")
            }
        }
    }

    // Fills the local-address field with the detected gateway and opens the advanced section, so
    // the value is visible and can be saved with Apply. Nothing is written to the repository here.
    private fun useLocalGateway(
        localGateway: String,
    ) {
        localHostInputState.value = localGateway
        showAdvancedState.value = true
    }

    // Sets the flag before launching, so a second tap seen before the coroutine starts finds
    // activatingState already true and launches nothing. The Job is kept in activationJobState.
    // This method never sets the flag back to false. activateRemoteAccess receives activatingState along
    // with the other holders.
    private fun startActivation() {
        if (!activatingState.value) {
            activatingState.value = true
            activationJobState.value = scope.launch {
                // Runs the activation wizard steps.
                activateRemoteAccess(repo, activatingState, errorState, messageState, wizStepsState, wizVisibleState, probeJobState, healthJobState, localHostInputState, reachState, routerState, remoteHostInputState, sshPortInputState, winboxPortInputState, webPortInputState, gwApiPortInputState, gwWinboxPortInputState, gwSshPortInputState, gwWebPortInputState, scope, probingState, busyState, credBusyState, statusesState, publicStatusesState)
            }
        }
    }

    // Checks the advanced inputs, saves the addresses and both port groups, then calls refresh and
    // probe. The message is set only after all of these calls return. If any check fails, it sets
    // an error and returns before any repository write, so a bad input never saves half the
    // settings.
    private fun applySettings() {
        // The list holds all seven port fields, so the range check below covers the gateway ports
        // as well as the direct ones.
        val ports: List<String> = listOf(
            sshPortInputState.value,
            winboxPortInputState.value,
            webPortInputState.value,
            gwApiPortInputState.value,
            gwWinboxPortInputState.value,
            gwSshPortInputState.value,
            gwWebPortInputState.value,
        )
        val localHost: String = localHostInputState.value
        // Every port must parse within 0..65535; SSH and WinBox may not be 0.
        if (localHost.isBlank() ||
            localHost.contains("://") ||
            !ports.all { port -> port.toIntOrNull()?.let { it in 0..65535 } == true } ||
            sshPortInputState.value.toIntOrNull() == 0 ||
            winboxPortInputState.value.toIntOrNull() == 0
        ) {
            errorState.value = "Renseignez une adresse locale sans http:// et des ports valides (1–65535 ; 0 pour un service distant non configuré)."
            return
        }
        // A successful check clears any earlier error before saving.
        errorState.value = null
        repo.setLocalHost(localHostInputState.value.trim())
        // The remote address is saved trimmed with no checks of its own, so an empty remote field
        // is saved as empty.
        repo.setRemoteHost(remoteHostInputState.value.trim(), false)
        // Direct ports go in the order SSH, WinBox, Web. After the check above, each field parses
        // as a number within range.
        repo.setRemotePorts(
            sshPortInputState.value.toIntOrNull() ?: 22,
            winboxPortInputState.value.toIntOrNull() ?: 8291,
            webPortInputState.value.toIntOrNull() ?: 0,
        )
        // Gateway ports go in the order API, WinBox, SSH, Web, matching the order of the four
        // gateway fields.
        repo.setRemoteGatewayPorts(
            gwApiPortInputState.value.toIntOrNull() ?: 0,
            gwWinboxPortInputState.value.toIntOrNull() ?: 0,
            gwSshPortInputState.value.toIntOrNull() ?: 0,
            gwWebPortInputState.value.toIntOrNull() ?: 0,
        )
        // refresh runs after all repository writes, so it receives a repository that already holds
        // the new values.
        refresh(
            repo,
            routerState,
            localHostInputState,
            remoteHostInputState,
            sshPortInputState,
            winboxPortInputState,
            webPortInputState,
            gwApiPortInputState,
            gwWinboxPortInputState,
            gwSshPortInputState,
            gwWebPortInputState,
        )
        // probe runs only after refresh, in the same order the switch uses.
        probe(
            scope,
            probingState,
            activatingState,
            busyState,
            credBusyState,
            errorState,
            repo,
            reachState,
            statusesState,
            publicStatusesState,
            routerState,
            probeJobState,
        )
        messageState.value = Strings.applied
    }

    // Builds the management sheet from the cfg snapshot with AccessPath.AUTO, passing the local
    // statuses followed by the public ones as one list. Unsaved edits in the advanced fields are
    // not included. The text goes to the clipboard labelled Strings.remote, and a confirmation
    // message is then set.
    private fun copyConnectionSheet() {
        share.copyToClipboard(managementConnectionSheet(cfg, AccessPath.AUTO, statusesState.value + publicStatusesState.value), Strings.remote)
        messageState.value = Strings.connectionCopied
    }
}
