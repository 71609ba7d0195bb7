/*
 * Compose screens that list router tables and act on single rows, plus a form that creates a
 * hotspot user. The four list screens pass a menu path to RouterTableScreen and supply a
 * rowContent lambda that draws one row, given as a map of string fields, and receives a reload
 * callback. Row buttons launch coroutines on the screen's remembered scope, call RouterRepository
 * with the row's ".id", and call reload only when the result succeeds. Each screen gets the
 * repository from the current Koin scope. AddUserScreen loads profiles once, builds a
 * HotspotUserSpec from its text state on submit, and reports the outcome through message or error
 * text.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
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
import com.obtelin.ticket.data.repository.addHotspotUser
import com.obtelin.ticket.domain.model.HotspotUserProfile
import com.obtelin.ticket.domain.model.HotspotUserSpec
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.components.RouterTableScreen
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import kotlinx.coroutines.launch
import org.koin.compose.currentKoinScope

// -----------------------------------------------------------------------
// DHCP Leases — per-row actions; the first only for dynamic leases
// -----------------------------------------------------------------------

@Composable
fun DhcpLeasesScreen() {
    // The repository lookup is keyed on this Koin scope, so it runs once per scope rather than on
    // every recomposition.
    val koinScope = currentKoinScope()
    val repository = remember(koinScope) { koinScope.get<RouterRepository>() }
    // Coroutines launched from row buttons belong to this composition and are cancelled when the
    // screen leaves it.
    val scope = rememberCoroutineScope()
    // The path names the router table to list; rowContent is called once per row with that row's
    // field map and a reload callback that refreshes the table.
    RouterTableScreen(Strings.dhcpLeases, "/ip/dhcp-server/lease", rowContent = { row, reload ->
        Column(verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs)) {
            // Missing fields fall back to "-" for the title and to empty strings in the detail
            // line, so a lease with no host-name shows its MAC, two separators with nothing
            // between them, then its status.
            Text(row["address"] ?: "-", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium)
            Text("${row["mac-address"] ?: ""}  •  ${row["host-name"] ?: ""}  •  ${row["status"] ?: ""}",
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm)) {
                // The flag is compared as the exact string "true", and a missing key counts as
                // "false", so the button appears only for leases the router reports as dynamic.
                if ((row["dynamic"] ?: "false") == "true") {
                    OutlinedButton(onClick = {
                        scope.launch {
                            // The lease id goes in a ".id" parameter; a row without an id sends an
                            // empty string.
                            repository.printCommand("/ip/dhcp-server/lease/make-static", mapOf(".id" to row[".id"].orEmpty()))
                                .onSuccess { reload() }
                        }
                    }, shape = MaterialTheme.shapes.medium) { Text("Make Static") }
                }
                // Remove is offered for every lease, dynamic or static.
                OutlinedButton(onClick = {
                    scope.launch {
                        // On success the table is reloaded so the removed lease disappears; on
                        // failure the list stays as it was.
                        repository.removeItem("/ip/dhcp-server/lease", row[".id"].orEmpty()).onSuccess { reload() }
                    }
                }, shape = MaterialTheme.shapes.medium) { Text("Remove") }
            }
        }
    })
}

// -----------------------------------------------------------------------
// Cookies / Host — per-row action
// -----------------------------------------------------------------------

@Composable
fun CookiesScreen() {
    val koinScope = currentKoinScope()
    val repository = remember(koinScope) { koinScope.get<RouterRepository>() }
    val scope = rememberCoroutineScope()
    RouterTableScreen(Strings.cookies, "/ip/hotspot/cookie", rowContent = { row, reload ->
        Column(verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs)) {
            Text(row["user"] ?: "-", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
            Text("${row["mac-address"] ?: ""}  •  ${row["expires-in"] ?: ""}",
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            // Cookies have a single action, removal by ".id", followed by a reload on success.
            OutlinedButton(onClick = {
                scope.launch {
                    repository.removeItem("/ip/hotspot/cookie", row[".id"].orEmpty()).onSuccess { reload() }
                }
            }, shape = MaterialTheme.shapes.medium) { Text("Remove") }
        }
    })
}

// -----------------------------------------------------------------------
// Scheduler — per-row Enable/Disable toggle and action button
// -----------------------------------------------------------------------

@Composable
fun SchedulerScreen() {
    val koinScope = currentKoinScope()
    val repository = remember(koinScope) { koinScope.get<RouterRepository>() }
    val scope = rememberCoroutineScope()
    RouterTableScreen(Strings.scheduler, "/system/scheduler", rowContent = { row, reload ->
        Column(verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs)) {
            Row(modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(row["name"] ?: "-", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
                // The switch shows "enabled": it is off only when disabled is exactly "true", and
                // on for any other value, including a missing key.
                Switch(checked = (row["disabled"] ?: "false") != "true", onCheckedChange = { enable ->
                    scope.launch {
                        // The repository takes a disabled flag, so the switch value is inverted;
                        // turning the switch on sends false. The switch is driven by row data, so
                        // it only changes position after the reload brings back the new value.
                        repository.setItemDisabled("/system/scheduler", row[".id"].orEmpty(), !enable)
                            .onSuccess { reload() }
                    }
                })
            }
            Text("${row["interval"] ?: ""}  •  next: ${row["next-run"] ?: ""}",
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            // Removal reuses the same scheduler path and id as the toggle above.
            OutlinedButton(onClick = {
                scope.launch {
                    repository.removeItem("/system/scheduler", row[".id"].orEmpty()).onSuccess { reload() }
                }
            }, shape = MaterialTheme.shapes.medium) { Text("Remove") }
        }
    })
}

// -----------------------------------------------------------------------
// Logs
// -----------------------------------------------------------------------

@Composable
fun LogsScreen() {
    // Log rows are read-only, so the reload callback is ignored.
    RouterTableScreen(Strings.logs, "/log", rowContent = { row, _ ->
        Column {
            Text("${row["time"] ?: ""}  ${row["topics"] ?: ""}",
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            Text(row["message"] ?: "-", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium)
        }
    })
}

// -----------------------------------------------------------------------
// Add User — inline form
// -----------------------------------------------------------------------

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddUserScreen() {
    val koinScope = currentKoinScope()
    val repository = remember(koinScope) { koinScope.get<RouterRepository>() }
    val scope = rememberCoroutineScope()
    // Filled by the one-time load below and used only to build the dropdown entries.
    var profiles by remember { mutableStateOf<List<HotspotUserProfile>>(emptyList()) }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var profile by remember { mutableStateOf("") }
    var profMenu by remember { mutableStateOf(false) }
    var timeLimit by remember { mutableStateOf("") }
    // Only digits are kept here; the value is turned into bytes when the form is submitted.
    var dataLimit by remember { mutableStateOf("") }   // megabytes
    var comment by remember { mutableStateOf("") }
    // message and error are both cleared at the start of each submit, so at most one outcome shows
    // at a time.
    var message by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Load the profile list once on entry.
    LaunchedEffect(Unit) {
        // Keyed on Unit, this runs once each time the screen enters composition.
        repository.listUserProfiles()
            .onSuccess { list ->
                profiles = list
                // A profile already chosen is kept; otherwise the first profile is preselected,
                // and an empty list leaves it blank, which blocks submit.
                if (profile.isBlank()) {
                    profile = list.firstOrNull()?.name ?: ""
                }
            }
            .onFailure { error = it.message }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .imePadding().padding(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.md),
    ) {
        JpScreenHeader(title = Strings.addUser)
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        message?.let { Text(it, color = ObteLinColors.success) }

        JpCard {
            OutlinedTextField(
                value = username, onValueChange = { username = it },
                modifier = Modifier.fillMaxWidth(), label = { Text(Strings.username) },
                singleLine = true, shape = MaterialTheme.shapes.medium,
            )
            OutlinedTextField(
                value = password, onValueChange = { password = it },
                modifier = Modifier.fillMaxWidth(), label = { Text(Strings.password) },
                singleLine = true, shape = MaterialTheme.shapes.medium,
            )

            // Profile dropdown.
            ExposedDropdownMenuBox(expanded = profMenu, onExpandedChange = { profMenu = it }) {
                // The field is read-only, so the profile can only be changed by picking from the
                // menu.
                OutlinedTextField(
                    value = profile, onValueChange = { profile = it },
                    readOnly = true, label = { Text(Strings.profile) },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(profMenu) },
                    modifier = Modifier.menuAnchor().fillMaxWidth(),
                    shape = MaterialTheme.shapes.medium,
                )
                ExposedDropdownMenu(expanded = profMenu, onDismissRequest = { profMenu = false }) {
                    // A profile with a null name shows "-" in the menu but sets an empty profile
                    // when picked, which the submit guard rejects.
                    profiles.forEach { p ->
                        DropdownMenuItem(
                            text = { Text(p.name ?: "-") },
                            onClick = { profile = p.name.orEmpty(); profMenu = false },
                        )
                    }
                }
            }

            OutlinedTextField(
                value = timeLimit, onValueChange = { timeLimit = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Time limit (e.g. 1d, 12h)") },
                singleLine = true, shape = MaterialTheme.shapes.medium,
            )
            OutlinedTextField(
                value = dataLimit, onValueChange = { dataLimit = it.filter { c -> c.isDigit() } },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Data limit (MB)") },
                singleLine = true, shape = MaterialTheme.shapes.medium,
            )
            OutlinedTextField(
                value = comment, onValueChange = { comment = it },
                modifier = Modifier.fillMaxWidth(), label = { Text("Comment") },
                singleLine = true, shape = MaterialTheme.shapes.medium,
            )
            // A blank username or profile makes the button do nothing, with no message shown.
            JpPrimaryButton(Strings.addUser, onClick = {
                if (username.isBlank() || profile.isBlank()) return@JpPrimaryButton
                scope.launch {
                    error = null; message = null
                    // Blank optional fields are sent as null rather than empty strings. The data
                    // limit is read as megabytes and multiplied by 1,048,576, so "500" becomes
                    // 524,288,000 bytes; a digit string too long for a Long parses to null and no
                    // byte limit is sent.
                    repository.addHotspotUser(HotspotUserSpec(
                        username = username.trim(),
                        password = password.ifBlank { null },
                        profile = profile,
                        comment = comment.ifBlank { null },
                        limitUptime = timeLimit.ifBlank { null },
                        limitBytesTotal = dataLimit.takeIf { it.isNotBlank() }
                            ?.toLongOrNull()?.let { it * 1_048_576L },
                    )).onSuccess {
                        // The message is built before the fields are reset, so it still holds the
                        // name that was added.
                        message = "User $username added."
                        // Profile, time limit and data limit are left filled in, so several users
                        // with the same limits can be added one after another.
                        username = ""; password = ""; comment = ""
                    }.onFailure { error = it.message }
                }
            }, modifier = Modifier.padding(top = ObteLinSpacing.sm))
        }
    }
}
