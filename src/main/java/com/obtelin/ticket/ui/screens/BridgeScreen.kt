/*
 * Compose screen for listing, adding and deleting router bridges and the interfaces attached to
 * them as bridge ports, all through RouterRepository. Two router tables and the interface list are
 * read into remembered state by reload(), which runs once on entry and again after every
 * successful change. Each button launches a coroutine on the screen's scope and calls the
 * repository. On success the state is refreshed, and on failure the exception message goes into
 * the shared error state shown at the top. DropdownField is a small picker used for choosing the
 * interface and the bridge of a new port.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.koin.compose.koinInject

/**
 * Table path for bridges themselves; rows under it are deleted by their "name" value.
 */
private const val BRIDGE_PATH = "/interface/bridge"
/**
 * Table path for bridge ports; rows under it are deleted by their ".id" value, because a port row
 * has no name of its own.
 */
private const val BRIDGE_PORT_PATH = "/interface/bridge/port"

@Composable
fun BridgeScreen() {
    val repository: RouterRepository = koinInject()
    val scope = rememberCoroutineScope()

    // Each row is a map from field name to string value. reload() replaces the whole list rather
    // than merging into it.
    val bridges = remember { mutableStateOf<List<Map<String, String>>>(emptyList()) }
    val ports = remember { mutableStateOf<List<Map<String, String>>>(emptyList()) }
    val interfaces = remember { mutableStateOf<List<String>>(emptyList()) }
    val newName = remember { mutableStateOf("") }
    val selInterface = remember { mutableStateOf("") }
    val selBridge = remember { mutableStateOf("") }
    // Written only by onFailure handlers, so a later successful call leaves an earlier error on
    // screen.
    val error = remember { mutableStateOf<String?>(null) }
    val message = remember { mutableStateOf<String?>(null) }

    fun reload() = reload(scope, repository, bridges, error, ports, interfaces)

    // The Unit key makes this run only on first composition. reload() launches into the remembered
    // scope, so the fetch is tied to the screen's lifetime and not to this effect.
    LaunchedEffect(Unit) { reload() }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.md),
    ) {
        JpScreenHeader(title = Strings.bridges)
        Text(
            Strings.bridgeHint,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )

        // Both banners can show at once, since setting one never clears the other.
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        message.value?.let { Text(it, color = ObteLinColors.success) }

        // --- Bridges ---------------------------------------------------
        JpCard {
            OutlinedTextField(
                value = newName.value,
                onValueChange = { newName.value = it },
                label = { Text(Strings.bridgeName) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            JpPrimaryButton(
                text = Strings.addBridge,
                enabled = newName.value.isNotBlank(),
                onClick = {
                    // The button is enabled only for a non-blank name, so the trimmed name is
                    // never empty. On success the field is cleared and the lists reload, so the
                    // new bridge appears below.
                    scope.launch { addBridge(repository, scope, newName, error, message, bridges, ports, interfaces) }
                },
            )

            // Rows without a "name" or ".id" are skipped entirely, because the name is the label and
            // the id the key of the switch and the delete button.
            bridges.value.forEach { bridge ->
                val name = bridge["name"] ?: return@forEach
                val id = bridge[".id"] ?: return@forEach
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = ObteLinSpacing.xxs),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            name,
                            fontWeight = FontWeight.SemiBold,
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                        bridge["comment"]?.takeIf { it.isNotBlank() }?.let {
                            Text(
                                it,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    Switch(
                        checked = bridge["disabled"] != "true",
                        onCheckedChange = { on ->
                            scope.launch { setBridgeEnabled(repository, id, on, scope, bridges, error, ports, interfaces) }
                        },
                    )
                    TextButton(onClick = {
                        scope.launch { removeBridge(repository, id, scope, bridges, error, ports, interfaces) }
                    }) { Text(Strings.delete) }
                }
            }
        }

        // --- Ports -----------------------------------------------------
        JpCard {
            JpSectionHeader(Strings.bridgePorts)

            // Only free interfaces: not already in a bridge, not a bridge itself.
            val bridgeNames = bridges.value.mapNotNull { it["name"] }
            // A set is used because the membership test below runs once for every interface.
            val usedIfaces = ports.value.mapNotNull { it["interface"] }.toSet()
            // Example: interfaces [ether1, ether2, bridge1], bridges [bridge1] and one port on
            // ether1 leave only [ether2]. A bridge cannot be offered as its own port, and an
            // interface already in any bridge is hidden.
            val freeIfaces = interfaces.value.filter { it !in bridgeNames && it !in usedIfaces }

            DropdownField(
                label = Strings.selectInterface,
                value = selInterface.value,
                options = freeIfaces,
                onSelect = { selInterface.value = it },
            )
            // Only bridges that have a name are offered, which matches the rows shown in the
            // bridge card.
            DropdownField(
                label = Strings.selectBridge,
                value = selBridge.value,
                options = bridgeNames,
                onSelect = { selBridge.value = it },
            )
            JpPrimaryButton(
                text = Strings.addPort,
                enabled = selInterface.value.isNotBlank() && selBridge.value.isNotBlank(),
                onClick = {
                    scope.launch {
                        // On success only the interface choice is cleared and the bridge stays
                        // selected, so several ports can be added in a row. After the reload the
                        // added interface drops out of freeIfaces because it now appears in ports.
                        repository.addToBridge(selBridge.value, selInterface.value)
                            .onSuccess { selInterface.value = ""; reload() }
                            .onFailure { error.value = it.message }
                    }
                },
            )

            // The empty-state text depends on the raw port list. Rows that are dropped below for
            // lacking ".id" still count as present here.
            if (ports.value.isEmpty()) {
                Text(
                    Strings.noBridgePorts,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            ports.value.forEach { port ->
                val id = port[".id"] ?: return@forEach
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = ObteLinSpacing.xxs),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        // Missing interface or bridge fields are shown as "?" instead of hiding
                        // the row, since the row can still be removed by its ".id".
                        Text(
                            "${port["interface"] ?: "?"}  →  ${port["bridge"] ?: "?"}",
                            fontWeight = FontWeight.SemiBold,
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                        port["comment"]?.takeIf { it.isNotBlank() }?.let {
                            Text(
                                it,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    TextButton(onClick = {
                        scope.launch {
                            // Deletes by ".id" on the port table, which detaches the interface
                            // without touching the bridge itself.
                            repository.deleteViaPrint(BRIDGE_PORT_PATH, id)
                                .onSuccess { reload() }
                                .onFailure { error.value = it.message }
                        }
                    }) { Text(Strings.removePort) }
                }
            }
        }
    }
}

/**
 * Runs the three reads one after another in one coroutine. A failure in either table only sets
 * error, and the later reads still run. A failure of listInterfaces is not reported and leaves the
 * previous interface list in place.
 */
internal fun reload(
    scope: CoroutineScope,
    repository: RouterRepository,
    bridges: MutableState<List<Map<String, String>>>,
    error: MutableState<String?>,
    ports: MutableState<List<Map<String, String>>>,
    ifaceNames: MutableState<List<String>>,
) = scope.launch {
    error.value = null
    repository.listTable(BRIDGE_PATH).onSuccess { bridges.value = it }
        .onFailure { error.value = it.message }
    repository.listTable(BRIDGE_PORT_PATH).onSuccess { ports.value = it }
        .onFailure { error.value = it.message }
    repository.listInterfaces().onSuccess { ifaceNames.value = it.map { i -> i.name } }
}

/**
 * Button-anchored menu that reports the picked option through onSelect. It keeps no selection of
 * its own, so the caller owns the value.
 */
@Composable
private fun DropdownField(
    label: String,
    value: String,
    options: List<String>,
    onSelect: (String) -> Unit,
) {
    // Each DropdownField remembers its own open flag, so the two pickers open independently.
    var open by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxWidth().padding(vertical = ObteLinSpacing.xxs)) {
        OutlinedButton(
            onClick = { open = true },
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
        ) {
            Text(
                if (value.isBlank()) label else "$label : $value",
                modifier = Modifier.weight(1f),
            )
            Text("▾")
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // With no options, a single placeholder entry is shown that only closes the menu, so
            // the menu never opens empty.
            if (options.isEmpty()) {
                DropdownMenuItem(text = { Text(Strings.noOptions) }, onClick = { open = false })
            }
            options.forEach { opt ->
                DropdownMenuItem(
                    text = { Text(opt) },
                    onClick = { onSelect(opt); open = false },
                )
            }
        }
    }
}
