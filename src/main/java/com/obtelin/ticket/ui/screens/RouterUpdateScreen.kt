/*
 * RouterOS update of the active router, written from its parts: RouterOsUpdateService reads the
 * installed and latest versions, the channel, the firmware and the packages; checking, the channel
 * change, the download-and-install and the firmware upgrade each run as one operation (launchOp)
 * after the UpdateConfirm dialog, whose confirm button is ConfirmButtonContent. Progress goes to
 * busyState (fraction, or below 0 when unknown, and a label; a blank label means idle).
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.obtelin.ticket.data.update.RouterOsUpdateService
import com.obtelin.ticket.data.update.RouterOsUpdateState
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun RouterUpdateScreen(onBack: () -> Unit) {
    // The update service comes from Koin; every read and action on this screen goes through it,
    // and each one replaces the whole state with the router's answer.
    val service = koinInject<RouterOsUpdateService>()
    val scope = rememberCoroutineScope()
    // Placeholder built from blank strings and an empty package list, shown until the first read
    // succeeds; blank texts render as "—" or leave their card hidden.
    val state = remember { mutableStateOf(RouterOsUpdateState("", "", "", "", "", "", "", "", emptyList())) }
    // Null means no dialog; a value picks which confirmation the dialog at the end of the screen
    // shows and what its confirm button runs.
    val confirmState = remember { mutableStateOf<UpdateConfirm?>(null) }
    // Fraction and label of the running operation: a blank label means idle, a fraction below 0
    // draws an indeterminate bar, and 0 to 1 a filling one, so 0.45f shows the bar at 45 %.
    val busyState = remember { mutableStateOf(0f to "") }
    // Channel tapped on a chip, kept here because the dialog title and the confirm action read it
    // after the click handler has returned.
    val pendingChannelState = remember { mutableStateOf("") }
    val messageState = remember { mutableStateOf("") }
    val errorState = remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so it runs once when the screen enters composition; the read is launched in
    // the remembered scope through launchOp, so it shows the busy bar, reports a failure as the
    // error and is cancelled when the screen leaves.
    LaunchedEffect(Unit) {
        launchOp(scope, messageState, errorState, busyState) { state.value = service.read().getOrThrow() }
    }
    val s = state.value
    // Busy is decided by the label alone, so every button below stays disabled from the moment
    // launchOp sets its label until it resets the pair to 0f and "".
    val busy = busyState.value.second.isNotBlank()

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.md),
    ) {
        JpScreenHeader(
            title = Strings.tr("Mise à jour RouterOS", "RouterOS update"),
            subtitle = listOf(s.board, s.architecture).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { null },
        )
        JpCard {
            Text(Strings.tr("Version installée : ", "Installed version: ") + s.installedVersion.ifBlank { "—" })
            Text(Strings.tr("Dernière version : ", "Latest version: ") + s.latestVersion.ifBlank { "—" })
            if (s.status.isNotBlank()) Text(s.status, color = ObteLinColors.textSecondary, style = MaterialTheme.typography.bodySmall)
            // A successful check replaces the whole state, which may turn on updateAvailable and
            // with it the install button.
            OutlinedButton(
                onClick = { launchOp(scope, messageState, errorState, busyState) { state.value = service.checkForUpdates().getOrThrow() } },
                enabled = !busy,
            ) { Text(Strings.tr("Rechercher les mises à jour", "Check for updates")) }
            // The install button only opens the confirmation; nothing runs until the dialog's
            // confirm button is pressed.
            if (s.updateAvailable) {
                JpPrimaryButton(
                    text = Strings.tr("Installer RouterOS ${s.latestVersion}", "Install RouterOS ${s.latestVersion}"),
                    onClick = { confirmState.value = UpdateConfirm.INSTALL },
                    enabled = !busy,
                )
            }
        }
        JpCard {
            Text(Strings.tr("Canal : ", "Channel: ") + s.channel.ifBlank { "—" })
            FlowRow(horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs)) {
                // Tapping the chip of the current channel does nothing; any other chip stores its
                // channel and opens the channel confirmation, without changing the channel yet.
                s.channels.forEach { ch ->
                    FilterChip(
                        selected = ch == s.channel,
                        enabled = !busy,
                        onClick = {
                            if (ch != s.channel) {
                                // Must be set before the dialog opens, since the dialog's title
                                // and the confirm action both read the pending channel.
                                pendingChannelState.value = ch
                                confirmState.value = UpdateConfirm.CHANNEL
                            }
                        },
                        label = { Text(ch) },
                    )
                }
            }
        }
        // The firmware card is hidden entirely while the state carries no current firmware, for
        // instance before the first read.
        if (s.currentFirmware.isNotBlank()) {
            JpCard {
                // With an upgrade pending the line reads "Firmware: A → B"; otherwise only the
                // current version is shown.
                Text(Strings.tr("Firmware : ", "Firmware: ") + s.currentFirmware +
                    if (s.firmwareUpgradable) " → ${s.upgradeFirmware}" else "")
                if (s.firmwareUpgradable) {
                    OutlinedButton(onClick = { confirmState.value = UpdateConfirm.FIRMWARE }, enabled = !busy) {
                        Text(Strings.tr("Mettre à jour le firmware", "Upgrade the firmware"))
                    }
                }
            }
        }
        if (s.packages.isNotEmpty()) {
            JpCard {
                Text(Strings.tr("Paquets", "Packages"), style = MaterialTheme.typography.titleSmall)
                s.packages.forEach { p ->
                    Text("${p.name} ${p.version}" + if (p.disabled) Strings.tr(" (désactivé)", " (disabled)") else "",
                        style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        if (busy) {
            val (fraction, label) = busyState.value
            // A fraction at or above 0 gives a determinate bar; the download step starts at 0f and
            // moves it with each percentage reported.
            if (fraction >= 0f) LinearProgressIndicator(progress = { fraction }, modifier = Modifier.fillMaxWidth())
            else LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            Text(label, style = MaterialTheme.typography.bodySmall)
        }
        // The success message and the error are both cleared by launchOp when the next operation
        // starts, so at most one result is on screen after each run.
        if (messageState.value.isNotBlank()) Text(messageState.value, color = ObteLinColors.success)
        errorState.value?.let { Text(it, color = ObteLinColors.error) }
        TextButton(onClick = onBack) { Text(Strings.back) }
    }

    // Dismissing the dialog or pressing cancel only clears the choice; the router is left
    // untouched.
    confirmState.value?.let { confirm ->
        AlertDialog(
            onDismissRequest = { confirmState.value = null },
            title = {
                Text(
                    when (confirm) {
                        UpdateConfirm.INSTALL -> Strings.tr("Installer RouterOS ${s.latestVersion} ?", "Install RouterOS ${s.latestVersion}?")
                        UpdateConfirm.FIRMWARE -> Strings.tr("Mettre à jour le firmware ?", "Upgrade the firmware?")
                        UpdateConfirm.CHANNEL -> Strings.tr("Passer au canal ${pendingChannelState.value} ?", "Switch to the ${pendingChannelState.value} channel?")
                    },
                )
            },
            text = {
                Text(
                    when (confirm) {
                        // The channel change is the only choice that is not warned about a reboot;
                        // installing and the firmware upgrade both get the reboot warning.
                        UpdateConfirm.CHANNEL -> Strings.tr("Le routeur recherchera ensuite les versions de ce canal.", "The router then looks for this channel's versions.")
                        else -> Strings.tr("Le routeur redémarre : la connexion tombe quelques minutes.", "The router reboots: the connection drops for a few minutes.")
                    },
                )
            },
            confirmButton = { ConfirmButtonContent(confirm, scope, state, service, s, confirmState, busyState, pendingChannelState, messageState, errorState)() },
            dismissButton = { TextButton(onClick = { confirmState.value = null }) { Text(Strings.cancel) } },
        )
    }
}

/** Runs one update operation in [scope]: busy while it runs, its failure shown as the error. */
internal fun launchOp(
    scope: CoroutineScope,
    message: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Pair<Float, String>>,
    op: suspend () -> Unit,
) {
    // Launched in the caller's scope and not awaited, so the caller returns at once and the
    // operation's state changes drive recomposition.
    scope.launch {
        // Clears the previous result first, so a stale message or error never sits next to a new
        // operation.
        message.value = ""
        error.value = null
        // Starts indeterminate with a generic label; an operation that sets its own busy label
        // replaces it.
        busy.value = -1f to Strings.tr("Lecture du routeur…", "Reading the router…")
        // Any throwable from the operation, including one raised by getOrThrow on a failed Result,
        // becomes the shown error; a throwable without a message falls back to its toString.
        runCatching { op() }.onFailure { error.value = it.message ?: it.toString() }
        // Reset on success and failure alike, which re-enables every button.
        busy.value = 0f to ""
    }
}

/** Sets the router's update channel to the chosen one, then shows what the router reads again. */
internal fun channelUpdate(
    service: RouterOsUpdateService,
    busy: MutableState<Pair<Float, String>>,
    pendingChannel: MutableState<String>,
    state: MutableState<RouterOsUpdateState>,
): suspend () -> Unit = {
    busy.value = -1f to Strings.tr("Changement de canal…", "Changing the channel…")
    state.value = service.setChannel(pendingChannel.value).getOrThrow()
}

/** Saves the configuration, downloads the image unless [s] says it is there, installs it and waits for the router. */
internal fun installUpdate(
    service: RouterOsUpdateService,
    s: RouterOsUpdateState,
    busy: MutableState<Pair<Float, String>>,
    state: MutableState<RouterOsUpdateState>,
    message: MutableState<String>,
): suspend () -> Unit = {
    busy.value = -1f to Strings.tr("Sauvegarde de la configuration…", "Saving the configuration…")
    val backup = service.backupBeforeUpdate().getOrThrow()
    if (!s.downloaded) {
        // Switches to a determinate bar at 0 with the download label until the first progress
        // callback arrives.
        busy.value = 0f to Strings.tr("Téléchargement…", "Downloading…")
        // A reported percentage is scaled to a fraction, so 45 gives 0.45f; a null percentage
        // gives -1f, which draws an indeterminate bar with the callback's label.
        val got = service.download { percent, label -> busy.value = (percent?.let { it / 100f } ?: -1f) to label }.getOrThrow()
        // Stored before the check below, so even an unfinished download leaves the router's latest
        // status on screen.
        state.value = got
        // error throws an IllegalStateException, so installation is never reached after an
        // unfinished download; a blank status falls back to a generic message.
        if (!got.downloaded) error(got.status.ifBlank { Strings.tr("Téléchargement inachevé.", "Download not finished.") })
    }
    val back = service.installAndWait { busy.value = -1f to it }.getOrThrow()
    state.value = back
    message.value = Strings.tr("RouterOS ${back.installedVersion} installé (sauvegarde $backup).", "RouterOS ${back.installedVersion} installed (backup $backup).")
}

/** Upgrades the RouterBOARD firmware, reboots and waits for the router. */
internal fun firmwareUpdate(
    service: RouterOsUpdateService,
    busy: MutableState<Pair<Float, String>>,
    state: MutableState<RouterOsUpdateState>,
    message: MutableState<String>,
): suspend () -> Unit = {
    val back = service.upgradeFirmwareAndWait { busy.value = -1f to it }.getOrThrow()
    state.value = back
    message.value = Strings.tr("Firmware ${back.currentFirmware} installé.", "Firmware ${back.currentFirmware} installed.")
}
