/*
 * Builds the router settings screen as a single composable that gets RouterRepository and
 * ShareHelper from the current Koin scope and keeps all screen data in remembered Compose state.
 * On first composition it loads the identity, services and addresses. Each user action then
 * launches a coroutine that calls the repository and maps the returned Result into either the
 * success or the error message shown at the top. A reboot runs only after the user confirms it in
 * a dialog, which the confirmReboot flag controls.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RouterAddress
import com.obtelin.ticket.domain.model.RouterService
import com.obtelin.ticket.platform.ShareHelper
import com.obtelin.ticket.ui.components.ButtonVariant
import com.obtelin.ticket.ui.components.JpButton
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.components.JpTextField
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing

import kotlinx.coroutines.launch

import org.koin.compose.currentKoinScope

/**
 * Pantalla de configuración del router. Muestra el nombre del
 * dispositivo, los servicios, las direcciones IP y las acciones de
 * backup y reinicio.
 */
@Composable
fun RouterConfigScreen() {
    val scope = currentKoinScope()
    // Keyed on the Koin scope, so the lookup happens once per scope and not on every
    // recomposition.
    val repo = remember(scope) { scope.get<RouterRepository>() }
    val shareHelper = remember(scope) { scope.get<ShareHelper>() }
    // This scope is tied to the composition, so coroutines launched here are cancelled when the
    // screen leaves it.
    val snackbarScope = rememberCoroutineScope()

    // Holds both the loaded name and the user's edits, so a later reload overwrites any unsaved
    // typing.
    var identity by remember { mutableStateOf("") }
    var services by remember { mutableStateOf<List<RouterService>>(emptyList()) }
    var addresses by remember { mutableStateOf<List<RouterAddress>>(emptyList()) }
    // This is the starting name and also the fallback used when the field ends up empty.
    var backupName by remember { mutableStateOf("obtelin-backup") }
    var error by remember { mutableStateOf<String?>(null) }
    var success by remember { mutableStateOf<String?>(null) }
    var confirmReboot by remember { mutableStateOf(false) }

    // Runs the three reads one after another in a single coroutine. Only a failure to list
    // services sets error. A failure in the other two reads leaves the previous values in place.
    // It is called on first composition and again after a service toggle succeeds.
    fun reload() {
        snackbarScope.launch {
            repo.systemResource().onSuccess { identity = it.identity }
            repo.listServices()
                .onSuccess { services = it }
                .onFailure { error = it.message }
            repo.listAddresses().onSuccess { addresses = it }
        }
    }

    // The key is Unit, so this runs once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { reload() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.md),
    ) {
        JpScreenHeader(title = Strings.routerConfig)

        // The error and success messages are independent, and neither clears the other, so both
        // can appear at once.
        error?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        success?.let {
            Text(it, color = ObteLinColors.success)
        }

        JpCard {
            JpSectionHeader(title = Strings.identity)
            JpTextField(
                value = identity,
                onValueChange = { identity = it },
                label = Strings.identity,
            )
            Spacer(modifier = Modifier.height(ObteLinSpacing.sm))
            JpButton(
                label = Strings.setIdentity,
                onClick = {
                    snackbarScope.launch {
                        // Sends the field text exactly as typed, including an empty string, and
                        // leaves it to the repository to accept or reject it.
                        repo.setIdentity(identity)
                            .onSuccess { success = Strings.success }
                            .onFailure { error = it.message }
                    }
                },
            )
        }

        JpCard {
            JpSectionHeader(title = Strings.routerServices)
            // Rows show the fetched state, so a switch only moves once reload returns a new list.
            services.forEach { svc ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = ObteLinSpacing.xs),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        svc.name,
                        color = MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier.weight(1f),
                    )
                    // The switch shows the inverse of disabled, and the callback passes the
                    // inverse back. For example, a service with disabled=true shows as off.
                    // Turning it on gives it=true, which calls toggleService(name, false).
                    Switch(
                        checked = !svc.disabled,
                        onCheckedChange = {
                            snackbarScope.launch {
                                repo.toggleService(svc.name, !it)
                                    .onSuccess { reload(); success = Strings.success }
                                    .onFailure { error = it.message }
                            }
                        },
                    )
                }
            }
        }

        JpCard {
            JpSectionHeader(title = Strings.ipAddresses)
            Text(
                Strings.ipAddressesHint,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // The empty-list text also appears when loading addresses failed, because that failure
            // sets no error.
            if (addresses.isEmpty()) {
                Text(
                    Strings.noData,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            addresses.forEach { addr ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = ObteLinSpacing.xs),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        // The suffix stays empty for static addresses. Only dynamic ones get the
                        // bullet and the short label.
                        val suffix = buildString {
                            if (addr.dynamic) append("  •  ${Strings.dynamicShort}")
                        }
                        // Disabled addresses stay in the list but are shown in the dimmer colour.
                        Text(
                            text = "${addr.address}$suffix",
                            color = if (addr.disabled) MaterialTheme.colorScheme.onSurfaceVariant
                                    else MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            text = addr.iface + (addr.comment?.takeIf { it.isNotBlank() }?.let { "  •  $it" } ?: ""),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }

        JpCard {
            JpSectionHeader(title = Strings.backup)
            JpTextField(
                value = backupName,
                onValueChange = { backupName = it.replace(Regex("[^A-Za-z0-9_\\-\\.]"), "") },
                label = Strings.externalBackupName,
            )
            Spacer(modifier = Modifier.height(ObteLinSpacing.sm))
            JpButton(
                label = Strings.exportBackup,
                onClick = {
                    snackbarScope.launch {
                        // Whitespace is already removed by the filter, so blank here can only mean
                        // empty, and then the default name is used.
                        repo.exportBackup(backupName.ifBlank { "obtelin-backup" })
                            .onSuccess { export ->
                                shareHelper.shareRouterBackup(
                                    fileName = export.fileName,
                                    content = export.content,
                                    chooserTitle = Strings.backup,
                                )
                                success = Strings.success
                            }
                            .onFailure { error = it.message }
                    }
                },
            )
            JpSectionHeader(title = Strings.systemActions)
            Text(
                Strings.externalBackupHint,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(modifier = Modifier.height(ObteLinSpacing.sm))
            // This only raises the confirmation flag, and the reboot itself is sent from the
            // dialog.
            JpButton(
                label = Strings.rebootRouter,
                onClick = { confirmReboot = true },
                variant = ButtonVariant.Danger,
            )
        }
    }

    // Placed outside the scrolling Column, so it is drawn as a separate dialog while the flag is
    // true.
    if (confirmReboot) {
        AlertDialog(
            onDismissRequest = { confirmReboot = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmReboot = false
                    snackbarScope.launch {
                        // The outcome is reported the same way as the other actions, through the
                        // success or error message.
                        repo.reboot()
                            .onSuccess { success = Strings.success }
                            .onFailure { error = it.message }
                    }
                }) { Text(Strings.actionConfirm) }
            },
            dismissButton = {
                TextButton(onClick = { confirmReboot = false }) {
                    Text(Strings.cancel)
                }
            },
            title = { Text(Strings.rebootRouter) },
            text = { Text(Strings.rebootConfirm) },
        )
    }
}
