/*
 * Compose screen that reads a router's interface, bridge-port, IP address, ethernet and
 * DHCP-client tables through RouterRepository, merges them into one Port per interface, and lists
 * them under a header, a loading indicator, an optional status message and a summary. All state
 * lives in remembered variables here. Child composables get lambdas to reload, set the message,
 * open the edit dialog or queue a confirmation. Edits go through an AlertDialog whose confirm
 * button is PortsEditConfirm. Queued actions run only after the user taps Confirm in the second
 * dialog.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import kotlinx.coroutines.launch
import org.koin.compose.currentKoinScope

@Composable
fun PortsScreen() {
    val scope = currentKoinScope()
    // The repository is looked up once per Koin scope; keying remember on the scope makes a
    // different scope resolve it again.
    val repo = remember(scope) { scope.get<RouterRepository>() }
    val coroutineScope = rememberCoroutineScope()

    // The states are handed to the list's parts (header, rows, switch), which read and write them.
    val portsState = remember { mutableStateOf<List<Port>>(emptyList()) }
    var ports by portsState
    val bridgesState = remember { mutableStateOf<List<String>>(emptyList()) }
    var bridges by bridgesState
    val wanState = remember { mutableStateOf<String?>(null) }
    var wanName by wanState
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    // The first element is the success flag and the second is the text passed to PortsStatusChip;
    // null shows no info row.
    val messageState = remember { mutableStateOf<Pair<Boolean, String?>?>(null) }
    var message by messageState
    val editingState = remember { mutableStateOf<Port?>(null) }
    var editing by editingState
    // Holds the prompt text and the suspend action to run; any non-null value opens the
    // confirmation dialog at the end of this function.
    val confirmState = remember { mutableStateOf<Pair<String, suspend () -> Unit>?>(null) }
    var confirm by confirmState

    suspend fun reload() = reloadPorts(repo, loadingState, wanState, bridgesState, portsState)

    // The Unit key runs the initial load once, when the screen enters composition.
    LaunchedEffect(Unit) { reload() }
    val host = repo.activeRouter?.host

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm)
    ) {
        item { PortsScreenHeaderItem(coroutineScope, repo, loadingState, wanState, bridgesState, portsState)(this) }
        item { PortsLoadingItem(loadingState)(this) }
        // The destructuring splits the message into its success flag and text; no item is added
        // when message is null.
        message?.let { (ok, text) ->
            item { PortsStatusChip(text.orEmpty(), ok)(this) }
        }
        if (!loading) {
            item { PortsSummary(ports, wanName) }
        }

        // Keying by the RouterOS .id keeps each row's item state attached to the same interface
        // across reloads.
        items(ports.size, key = { ports[it].id }) { index ->
            PortsScreenItemContent(
                ports, repo, host, coroutineScope, wanState, messageState, loadingState, bridgesState,
                portsState, confirmState, editingState,
            )(this, index)
        }
    }

    // The edit dialog is shown while editing is non-null. Setting editing to null from cancel,
    // dismiss or PortsEditConfirm closes it.
    editing?.let { port ->
        var comment by remember(port) { mutableStateOf(port.comment) }
        // Keying on port resets the comment and bridge choice whenever a different port is opened
        // for editing.
        var target by remember(port) { mutableStateOf(port.bridge) }
        AlertDialog(
            onDismissRequest = { editing = null },
            title = { Text(port.name) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = comment,
                        onValueChange = { comment = it.take(40) },
                        singleLine = true,
                        label = { Text(Strings.tr("Commentaire", "Comment")) }
                    )
                    // The bridge picker is hidden for bridges themselves and for the WAN port, so
                    // their target stays at their current bridge.
                    if (port.type != "bridge" && port.name != wanName) {
                        Text(
                            Strings.tr("Réseau local", "Local network"),
                            style = MaterialTheme.typography.labelLarge
                        )
                        Row(
                            modifier = Modifier.horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Selecting this chip sets target to null, the value shown as
                            // "Isolated".
                            FilterChip(
                                selected = target == null,
                                onClick = { target = null },
                                label = { Text(Strings.tr("Isolé", "Isolated")) }
                            )
                            for (bridge in bridges) {
                                FilterChip(
                                    selected = target == bridge,
                                    onClick = { target = bridge },
                                    label = { PortsBridgeLabel(bridge) }
                                )
                            }
                        }
                    }
                }
            },
            confirmButton = {
                PortsEditConfirm(
                    coroutineScope = coroutineScope,
                    comment = comment,
                    port = port,
                    repo = repo,
                    target = target,
                    onEdit = { editing = it },
                    message = { message = it },
                    reload = { reload() },
                    bridges = bridges,
                    ports = ports
                )
            },
            dismissButton = { TextButton(onClick = { editing = null }) { Text(Strings.tr("Annuler", "Cancel")) } }
        )
    }

    // The dialog clears confirm before launching the action, so it closes at once. The action runs
    // in the composition's coroutine scope and is cancelled if the screen leaves composition.
    confirm?.let { (text, action) ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            confirmButton = {
                TextButton(onClick = {
                    confirm = null
                    coroutineScope.launch { action() }
                }) { Text(Strings.tr("Confirmer", "Confirm")) }
            },
            dismissButton = { TextButton(onClick = { confirm = null }) { Text(Strings.tr("Annuler", "Cancel")) } },
            title = { Text(Strings.tr("Confirmation", "Confirmation")) },
            text = { Text(text) }
        )
    }
}

/**
 * Reads the interface, bridge-port, IP address, ethernet and DHCP-client tables and merges them into
 * one Port per interface. The five tables are fetched one after another. A failed Result becomes
 * an empty list through getOrDefault, so a failing table shows as missing data rather than an error.
 */
internal suspend fun reloadPorts(
    repo: RouterRepository,
    loadingState: MutableState<Boolean>,
    wanState: MutableState<String?>,
    bridgesState: MutableState<List<String>>,
    portsState: MutableState<List<Port>>,
) {
    var loading by loadingState
    var wanName by wanState
    var bridges by bridgesState
    var ports by portsState
    loading = true
    val iface = repo.listTable("/interface").getOrDefault(emptyList())
    val bports = repo.listTable("/interface/bridge/port").getOrDefault(emptyList())
    val addrs = repo.listTable("/ip/address").getOrDefault(emptyList())
    val ether = repo.listTable("/interface/ethernet").getOrDefault(emptyList())
    // associateBy keeps the last row for a repeated name, and rows without a name are filed
    // under the empty string.
    val linkByName = ether.associateBy { it["name"].orEmpty() }
    val dhcpClients = repo.listTable("/ip/dhcp-client").getOrDefault(emptyList())
    // Only the first DHCP client counts as the WAN. With no clients wanName is null, and no
    // port gets the Internet role.
    wanName = dhcpClients.firstOrNull()?.get("interface")
    bridges = iface.filter { it["type"] == "bridge" }.mapNotNull { it["name"] }
    // Interfaces whose type is outside this set are dropped entirely. For example, an "ether"
    // named ether1 with a bridge-port row whose bridge is bridge1 yields bridge = "bridge1",
    // and portId is that row's .id.
    ports = iface
        .filter { it["type"] in setOf("ether", "wlan", "wifi", "sfp", "lte", "vlan", "bridge") }
        .map { itf ->
            val name = itf["name"].orEmpty()
            // Only the first bridge-port row and the first address for the interface are used;
            // later matches are ignored.
            val bp = bports.firstOrNull { it["interface"] == name }
            Port(
                id = itf[".id"].orEmpty(),
                name = name,
                type = itf["type"].orEmpty(),
                running = itf["running"] == "true",
                disabled = itf["disabled"] == "true",
                comment = itf["comment"].orEmpty(),
                bridge = bp?.get("bridge"),
                address = addrs.firstOrNull { it["interface"] == name }?.get("address"),
                speed = linkByName[name]?.get("speed").orEmpty(),
                portId = bp?.get(".id")
            )
        }
    loading = false
}

// Cases are checked in order. A WAN port that is also a bridge member shows "Internet", and a
// bridge member with an address shows its LAN bridge rather than the address.
internal fun role(wan: MutableState<String?>, p: Port): String = when {
    p.name == wan.value -> Strings.tr("Internet", "Internet")
    p.type == "bridge" -> Strings.tr("Pont", "Bridge")
    p.bridge != null -> Strings.tr("Réseau local · ${p.bridge}", "LAN · ${p.bridge}")
    p.address != null -> p.address
    else -> Strings.tr("Libre", "Free")
}
