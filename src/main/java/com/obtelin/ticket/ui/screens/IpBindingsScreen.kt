/*
 * Shows the router's hotspot IP-binding rules as a filterable list, offers devices that have no
 * rule yet as one-tap suggestions, and edits rules through two dialogs. Every router call goes
 * through RouterRepository as a table path plus string-keyed row maps. The suspend reload()
 * refreshes all state and runs after every successful save, after every delete attempt, and on
 * first composition. The screen opens at most one dialog at a time: the rule editor when editing
 * is non-null, and the delete confirmation when toDelete is non-null. Each dialog closes by
 * setting its state back to null.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.data.hotspot.IpBindingRules
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.koin.compose.currentKoinScope

/**
 * Router table path shared by list, add and remove calls; every rule row read or written on this
 * screen lives here.
 */
private const val BIND = "/ip/hotspot/ip-binding"

/**
 * One merged suggestion per MAC built in reload(); mac is already normalized so it can be compared
 * with the bound rules, and state is a display label: "connecté"/"en attente" from hotspot hosts,
 * "DHCP" from leases.
 */
data class SeenDevice(val mac: String, val ip: String, val name: String, val state: String)

/**
 * Exhaustive mapping with no else branch, so adding a Type entry forces a colour choice here; the
 * result colours the type label in each rule row.
 */
internal fun typeColor(t: IpBindingRules.Type): Color = when (t) {
    IpBindingRules.Type.BYPASSED -> ObteLinColors.success
    IpBindingRules.Type.BLOCKED -> ObteLinColors.error
    IpBindingRules.Type.REGULAR -> ObteLinColors.cyan
}

/**
 * Device bindings (/ip/hotspot/ip-binding): lists, filters, adds, edits and
 * deletes MAC-keyed rules. Devices seen in hotspot hosts and DHCP leases that
 * have no rule yet are offered as suggestions.
 */
@Composable
fun IpBindingsScreen() {
    // The repository is resolved from the current Koin scope and remembered per scope, so
    // recomposition does not look it up again.
    val scope = currentKoinScope()
    val repository = remember(scope) { scope.get<RouterRepository>() }
    val coroutineScope = rememberCoroutineScope()

    // Raw router rows, each a map of field name to string value, such as ".id", "mac-address",
    // "type", "server", "disabled".
    val rows = remember { mutableStateOf<List<Map<String, String>>>(emptyList()) }
    // Unique-by-MAC suggestions; the list can still contain already-bound MACs, which are filtered
    // out at render time.
    val seen = remember { mutableStateOf<List<SeenDevice>>(emptyList()) }
    // Always starts with "all"; reload() appends the hotspot server names after it.
    val servers = remember { mutableStateOf(listOf("all")) }
    // Starts true so the empty-state text stays hidden until the first reload finishes.
    val loading = remember { mutableStateOf(true) }
    // Last outcome banner: first is true for success (green) and false for an error (red); it
    // stays until another outcome replaces it.
    val message = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // Router "type" value to show, or null for all.
    val typeFilter = rememberSaveable { mutableStateOf<String?>(null) }
    // Free-text search kept across configuration changes, like the type filter.
    val search = rememberSaveable { mutableStateOf("") }
    // (id or null for new, draft)
    val editing = remember { mutableStateOf<Pair<String?, IpBindingRules.Draft>?>(null) }
    // Row waiting for delete confirmation; non-null opens the confirmation dialog.
    val toDelete = remember { mutableStateOf<Map<String, String>?>(null) }

    // Reads four tables in sequence. A failure on the bindings table keeps the previous rows and
    // shows the error. Failures on the host, lease or server tables count as empty lists, so
    // suggestions and server chips simply shrink.
    suspend fun reload() = reload(repository, loading, rows, message, seen, servers)

    // First validates the draft through IpBindingRules.params. An invalid draft shows the error
    // and leaves the dialog open. A valid one becomes the field map sent to the router.
    fun save(id: String?, draft: IpBindingRules.Draft) =
        saveRule(coroutineScope, message, repository, editing, loading, rows, seen, servers, id, draft)

    // The Unit key runs the first load once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { reload() }

    // Recomputed on every recomposition. The type must equal the chip key exactly; the trimmed
    // search matches case-insensitively in any of four fields. Example: search " AA:BB " matches a
    // row whose mac-address contains "aa:bb".
    val visible = rows.value.filter { r ->
        (typeFilter.value == null || r["type"] == typeFilter.value) &&
            (search.value.isBlank() || listOf("mac-address", "address", "to-address", "comment")
                .any { r[it]?.contains(search.value.trim(), ignoreCase = true) == true })
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(Strings.tr("APPAREILS (LIAISONS)", "DEVICES (BINDINGS)"),
                        color = ObteLinColors.cyan, style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Bold)
                    Text(Strings.tr("Reconnaissance par MAC (durable).",
                        "MAC-based recognition (durable)."),
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                // Launched in the screen's coroutine scope, so a reload still in progress is
                // cancelled when the screen leaves composition.
                IconButton(onClick = { coroutineScope.launch { reload() } }) {
                    Icon(Icons.Default.Refresh, contentDescription = Strings.tr("Actualiser", "Refresh"))
                }
            }
        }
        // The item is always emitted, even when empty, so the list slots do not shift as loading
        // toggles.
        item {
            if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        // The banner item exists only while a message is set.
        message.value?.let { (ok, text) ->
            item { Text(text, color = if (ok) ObteLinColors.success else ObteLinColors.error,
                style = MaterialTheme.typography.bodySmall) }
        }
        // Type filter chips (tap the active one to clear).
        item {
            Row(Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The chip key is the enum name in lower case (for example BYPASSED gives
                // "bypassed"), which must match the router's "type" value for the filter to find
                // rows.
                IpBindingRules.Type.entries.forEach { t ->
                    val key = t.name.lowercase()
                    FilterChip(
                        selected = typeFilter.value == key,
                        onClick = { typeFilter.value = if (typeFilter.value == key) null else key },
                        label = { Text(t.label) },
                    )
                }
            }
        }
        item {
            // Opens a blank editor; the null id makes save() add a new rule rather than replace
            // one.
            Button(onClick = {
                editing.value = null to IpBindingRules.Draft(mac = "")
            }) { Text(Strings.tr("Ajouter", "Add")) }
        }
        // Seen devices that have no rule yet.
        val bound = rows.value.mapNotNull { it["mac-address"]?.let(IpBindingRules::normalizeMac) }.toSet()
        // bound holds normalized MACs, so a rule written in a different letter case or separator
        // style still hides its device from the suggestions.
        val unbound = seen.value.filter { it.mac !in bound }
        if (unbound.isNotEmpty()) {
            item {
                Column {
                    Text(Strings.tr("APPAREILS VUS (SANS LIAISON)", "DEVICES SEEN (UNBOUND)"),
                        color = ObteLinColors.cyan, style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = ObteLinSpacing.sm))
                    Text(Strings.tr("Récents/actifs par MAC — touche pour lier (IP recommandée pour 1 MAC = 1 IP).",
                        "Recent/active by MAC — tap to bind (IP recommended for 1 MAC = 1 IP)."),
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
            // Caps the suggestions at 15. Keys get an "s" prefix so they cannot collide with the
            // rule rows' keys in the same LazyColumn.
            items(unbound.take(15), key = { "s" + it.mac }) { d ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(d.mac, fontWeight = FontWeight.SemiBold)
                        Text(
                            buildString {
                                // Yields "ip · name · state", skipping blank parts.
                                append(d.ip)
                                if (d.name.isNotBlank()) append(" · ").append(d.name)
                                if (d.state.isNotBlank()) append(" · ").append(d.state)
                            },
                            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    // Prefills MAC and IP from the seen device and uses its name as the comment,
                    // or the state label when the name is blank.
                    Button(onClick = {
                        editing.value = null to IpBindingRules.Draft(
                            mac = d.mac, address = d.ip, comment = d.name.ifBlank { d.state })
                    }) { Text(Strings.tr("Lier", "Bind")) }
                }
            }
        }
        item {
            // The count is that of the filtered rows, not of every rule.
            Text(Strings.tr("RÈGLES (${visible.size})", "RULES (${visible.size})"),
                color = ObteLinColors.cyan, style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold)
        }
        item {
            OutlinedTextField(
                value = search.value, onValueChange = { search.value = it },
                label = { Text("MAC / IP / commentaire") },
                leadingIcon = { Icon(Icons.Default.Search, null) },
                singleLine = true,
            )
        }
        // Shown only after loading and when nothing passes the filters, so it also appears when
        // rules exist but the filter or search hides them all.
        if (!loading.value && visible.isEmpty()) {
            item {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(ObteLinSpacing.screen),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        Strings.tr("Aucune liaison configurée.", "No binding configured."),
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        Strings.tr("Touche « Ajouter » — ou active 'Mémoriser les appareils de confiance' dans Contrôle d'accès pour ce faire automatiquement.",
                            "Tap 'Add' — or enable 'Remember trusted devices' in Access Control to do it automatically."),
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
        // Rows are keyed by router ".id"; a row without one falls back to its map hash.
        items(visible.size, key = { visible[it][".id"] ?: visible[it].hashCode().toString() }) { i ->
            IpBindingRuleItem(visible, coroutineScope, repository, message, loading, rows, seen, servers, editing, toDelete)(this, i)
        }
    }

    // The draft is remembered with (id, start) as keys, so opening the editor for another row or
    // suggestion resets the fields instead of keeping the previous draft.
    editing.value?.let { (id, start) ->
        val draft = remember(id, start) { mutableStateOf(start) }
        AlertDialog(
            onDismissRequest = { editing.value = null },
            title = { Text(if (id == null) Strings.tr("Nouvelle règle", "New rule") else Strings.tr("Modifier la règle", "Edit rule")) },
            text = {
                Column(
                    modifier = Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Preset chips: what the device should do.
                    Row(Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Choosing a chip changes only the type; the other fields keep their
                        // values.
                        IpBindingRules.Type.entries.forEach { t ->
                            FilterChip(
                                selected = draft.value.type == t,
                                onClick = { draft.value = draft.value.copy(type = t) },
                                label = { Text(t.label) },
                            )
                        }
                    }
                    // Help text follows the selected type.
                    Text(draft.value.type.help, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)
                    val mac = draft.value.mac
                    // Input is cut to 17 characters, the length of a colon-separated MAC such as
                    // AA:BB:CC:DD:EE:FF.
                    OutlinedTextField(
                        value = mac, onValueChange = {
                            draft.value = draft.value.copy(mac = it.take(17))
                        },
                        label = { Text(Strings.tr("Adresse MAC", "MAC address")) },
                        isError = draft.value.mac.isNotBlank() && IpBindingRules.normalizeMac(draft.value.mac) == null,
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = draft.value.address,
                        onValueChange = { draft.value = draft.value.copy(address = it.filter { c -> c.isDigit() || c == '.' }.take(15)) },
                        label = { Text(Strings.tr("Adresse IP (optionnelle, recommandée pour éviter un conflit de N IP pour 1 MAC)", "IP address (optional, recommended to avoid N IPs for 1 MAC)")) },
                        singleLine = true,
                    )
                    // Same filtering as the address field.
                    OutlinedTextField(
                        value = draft.value.toAddress,
                        onValueChange = { draft.value = draft.value.copy(toAddress = it.filter { c -> c.isDigit() || c == '.' }.take(15)) },
                        label = { Text(Strings.tr("Rediriger vers (pour type NAT/redirection uniquement)", "Redirect to (for NAT/redirection type only)")) },
                        singleLine = true,
                    )
                    // Server scope (only meaningful with several hotspots).
                    if (servers.value.size > 2) {
                        // Because "all" is always first, more than two entries means at least two
                        // named hotspots; with one server the draft keeps its existing server.
                        Row(Modifier.horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            servers.value.forEach { s ->
                                FilterChip(
                                    selected = draft.value.server == s,
                                    onClick = { draft.value = draft.value.copy(server = s) },
                                    label = { Text(s) },
                                )
                            }
                        }
                    }
                    // Comments are cut to 60 characters.
                    OutlinedTextField(
                        value = draft.value.comment,
                        onValueChange = { draft.value = draft.value.copy(comment = it.take(60)) },
                        label = { Text(Strings.tr("Commentaire", "Comment")) },
                        singleLine = true,
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = { save(id, draft.value) }) { Text(Strings.tr("Enregistrer", "Save")) }
            },
            dismissButton = { TextButton(onClick = { editing.value = null }) { Text(Strings.tr("Annuler", "Cancel")) } },
        )
    }

    // The body joins the non-blank values of comment, MAC and address, for example "phone ·
    // AA:BB:CC:DD:EE:FF".
    toDelete.value?.let { row ->
        AlertDialog(
            onDismissRequest = { toDelete.value = null },
            title = { Text(Strings.tr("Supprimer la règle ?", "Delete rule?")) },
            text = {
                Text(listOfNotNull(row["comment"], row["mac-address"], row["address"])
                    .filter { it.isNotBlank() }.joinToString(" · "))
            },
            confirmButton = {
                TextButton(onClick = {
                    val id = row[".id"]
                    toDelete.value = null
                    if (id != null) {
                        // The dialog is closed before the coroutine starts, and a row without
                        // ".id" only closes it.
                        coroutineScope.launch {
                            // Only a failure updates the banner; a successful delete leaves the
                            // previous message shown.
                            repository.removeRow(BIND, id)
                                .onFailure { message.value = false to Strings.tr("Le routeur a refusé : ${it.message}", "Router refused: ${it.message}") }
                            // Reloads whether or not the removal succeeded.
                            reload()
                        }
                    }
                }) { Text(Strings.tr("Supprimer", "Delete")) }
            },
            dismissButton = { TextButton(onClick = { toDelete.value = null }) { Text(Strings.tr("Annuler", "Cancel")) } },
        )
    }
}

/** Reads the bindings, the devices seen (hotspot hosts, DHCP leases) and the hotspot servers into the screen's holders. */
internal suspend fun reload(
    repository: RouterRepository,
    loading: MutableState<Boolean>,
    rows: MutableState<List<Map<String, String>>>,
    message: MutableState<Pair<Boolean, String>?>,
    seen: MutableState<List<SeenDevice>>,
    servers: MutableState<List<String>>,
) {
    loading.value = true
    repository.listTable(BIND)
        .onSuccess { rows.value = it }
        .onFailure { message.value = false to (it.message ?: "Lecture impossible") }
    // Devices seen by the hotspot, offered as suggestions.
    val hosts = repository.listTable("/ip/hotspot/host").getOrElse { emptyList() }
    // Hosts whose MAC is missing or rejected by normalizeMac are dropped; the comment becomes
    // the name and "authorized" picks the state label.
    val hostSeen = hosts.mapNotNull { h ->
        val mac = h["mac-address"]?.let(IpBindingRules::normalizeMac) ?: return@mapNotNull null
        SeenDevice(mac, h["address"].orEmpty(), h["comment"].orEmpty(),
            if (h["authorized"] == "true") "connecté" else "en attente")
    }
    // DHCP leases: host name, else comment, as the device name.
    val leases = repository.listTable("/ip/dhcp-server/lease").getOrElse { emptyList() }
    // A lease's host-name is taken as is when the key exists, even if blank; the comment is
    // used only when host-name is absent.
    val leaseSeen = leases.mapNotNull { l ->
        val mac = l["mac-address"]?.let(IpBindingRules::normalizeMac) ?: return@mapNotNull null
        SeenDevice(mac, l["address"].orEmpty(),
            l["host-name"] ?: l["comment"].orEmpty(), "DHCP")
    }
    // Host entries come before lease entries, so for a shared MAC the host's ip and state win,
    // while the name is the first non-blank one. Example: a host with no comment plus a lease
    // with host-name "phone" give one entry with the host's IP, name "phone" and state
    // "connecté".
    seen.value = (hostSeen + leaseSeen).groupBy { it.mac }.map { (_, list) ->
        list.first().copy(name = list.firstNotNullOfOrNull { it.name.takeIf(String::isNotBlank) } ?: "")
    }
    // Rows without a "name" are skipped.
    val hotspots = repository.listTable("/ip/hotspot").getOrElse { emptyList() }
        .mapNotNull { it["name"] }
    servers.value = listOf("all") + hotspots
    // Cleared only at the end, so the progress bar covers all four reads.
    loading.value = false
}

/** Validates [draft] and writes it as a binding (an edit replaces rule [id]), then reloads. */
internal fun saveRule(
    coroutineScope: CoroutineScope,
    message: MutableState<Pair<Boolean, String>?>,
    repository: RouterRepository,
    editing: MutableState<Pair<String?, IpBindingRules.Draft>?>,
    loading: MutableState<Boolean>,
    rows: MutableState<List<Map<String, String>>>,
    seen: MutableState<List<SeenDevice>>,
    servers: MutableState<List<String>>,
    id: String?,
    draft: IpBindingRules.Draft,
) {
    IpBindingRules.params(draft)
        .onSuccess { p ->
            coroutineScope.launch {
                // Edit = remove the old rule, then add the new one.
                // If the add is refused, the old rule is written back from its listed row.
                val old = rows.value.firstOrNull { it[".id"] == id }
                val outcome = if (id == null) repository.addRow(BIND, p)
                else repository.removeRow(BIND, id).mapCatching {
                    repository.addRow(BIND, p).onFailure {
                        old?.let { o ->
                            IpBindingRules.params(IpBindingRules.Draft(mac = o["mac-address"].orEmpty()).let { d ->
                                d.copy(address = o["address"] ?: d.address, toAddress = o["to-address"] ?: d.toAddress,
                                    server = o["server"] ?: d.server, comment = o["comment"] ?: d.comment,
                                    type = IpBindingRules.Type.of(o["type"]))
                            }).getOrNull()
                        }?.let { op -> repository.addRow(BIND, if (old?.get("disabled") == "true") op + ("disabled" to "yes") else op) }
                    }.getOrThrow()
                }
                // Only after a successful write: hosts are queried with a mac-address filter
                // and each returned host's ".id" is removed; errors in this cleanup are
                // ignored.
                outcome.onSuccess {
                    // Drop the device's current hotspot hosts so the new rule applies to it.
                    p["mac-address"]?.let { mac ->
                        repository.listTable("/ip/hotspot/host",
                            mapOf("mac-address" to mac)).getOrNull()
                            ?.forEach { h ->
                                h[".id"]?.let { hid -> repository.removeRow("/ip/hotspot/host", hid) }
                            }
                    }
                    // Closing the editor only on success keeps the user's input in the dialog
                    // when the router refuses.
                    editing.value = null
                    message.value = true to Strings.tr("Règle enregistrée : ${IpBindingRules.Type.of(p["type"]).label}.",
                        "Rule saved.")
                    // Reload runs inside the same coroutine, after the host cleanup, so the
                    // list shows the saved rule.
                    reload(repository, loading, rows, message, seen, servers)
                }
                // On failure, editing is left as it is, so the user can correct the draft and
                // retry.
                outcome.onFailure { message.value = false to Strings.tr("Le routeur a refusé : ${it.message}", "Router refused: ${it.message}") }
            }
        }
        .onFailure { message.value = false to (it.message ?: "Données invalides") }
}
