/*
 * Shows the router's hotspot user profiles and lets the user create hotspot tickets, either from a
 * free-form form or directly against one listed profile. All screen state lives in remembered
 * Compose state. reload() refills the profile list and the per-profile user counts from the
 * repository. Both create paths build a TicketRequest, send it as a STANDALONE ticket with no
 * remaining batch count, and then clear the form and call reload() again when it succeeds. Below
 * them, the profiles are added, edited and deleted (ProfilesFormContent, ProfileCardContent).
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.repository.createTicket
import com.obtelin.ticket.domain.model.HotspotUserProfile
import com.obtelin.ticket.domain.model.TicketBatchRole
import com.obtelin.ticket.domain.model.TicketRequest
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpPrimaryRow
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.components.JpSectionTitle
import com.obtelin.ticket.ui.components.JpStatusChip
import com.obtelin.ticket.ui.components.JpTextField
import com.obtelin.ticket.ui.components.MikroTikTerminal
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.navigation.LocalRouterOnline
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.compose.currentKoinScope

@Composable
fun ProfilesScreen() {
    val scope = currentKoinScope()
    // The repository is resolved from the current Koin scope only when that scope changes, not
    // again on every recomposition.
    val repository = remember(scope) { scope.get<RouterRepository>() }
    val coroutineScope = rememberCoroutineScope()
    val profilesState = remember { mutableStateOf<List<HotspotUserProfile>>(emptyList()) }
    var profiles by profilesState
    // Maps a profile name to how many hotspot users reference it; a profile with no users has no
    // key here.
    val countsState = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    var counts by countsState
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var profileName by remember { mutableStateOf("") }
    // Starts at "1", and clearForm() puts it back to "1", so the limit field is never shown empty
    // after a reset.
    var limit by remember { mutableStateOf("1") }
    var comment by remember { mutableStateOf("") }
    val successState = remember { mutableStateOf<String?>(null) }
    var success by successState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // The profile form (ProfilesFormContent) and the profile cards' edit button share these; a
    // blank edit id adds a profile.
    val editId = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val rate = remember { mutableStateOf("") }
    val shared = remember { mutableStateOf("") }
    val session = remember { mutableStateOf("") }
    fun reload() = reload(coroutineScope, repository, profilesState, errorState, countsState)
    fun clearForm() {
        username = ""
        password = ""
        profileName = ""
        limit = "1"
        comment = ""
    }
    // Keyed on Unit, so the first load runs once when the screen enters composition and not on
    // later recompositions.
    LaunchedEffect(Unit) {
        reload()
    }
    val routerOnline = LocalRouterOnline.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.md)
    ) {
        JpScreenHeader(
            title = Strings.profiles,
            action = {
                OutlinedButton(onClick = { reload() }, shape = MaterialTheme.shapes.medium) {
                    Text(Strings.refresh)
                }
            }
        )
        // Error and success messages are separate states, so both can show at once if one path
        // sets one without clearing the other.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        success?.let { Text(it, color = ObteLinColors.success) }
        JpCard {
            JpSectionTitle(title = Strings.createTicket)
            JpTextField(value = username, onValueChange = { username = it }, label = Strings.username)
            JpTextField(value = password, onValueChange = { password = it }, label = Strings.password)
            JpTextField(value = profileName, onValueChange = { profileName = it }, label = Strings.newProfileName)
            // Drops every non-digit as the user types, so "1a2" becomes "12". An empty field stays
            // empty here and becomes "1" only when the request is built.
            JpTextField(
                value = limit,
                onValueChange = { limit = it.filter { char -> char.isDigit() } },
                label = Strings.defaultBatchLimit,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )
            JpTextField(value = comment, onValueChange = { comment = it }, label = Strings.comment)
            // Needs the router to be online and non-blank username, password and profile name.
            // Whitespace-only values count as blank, which matches the trim() used below.
            Button(
                enabled = routerOnline && username.isNotBlank() && password.isNotBlank() && profileName.isNotBlank(),
                shape = MaterialTheme.shapes.medium,
                onClick = {
                    coroutineScope.launch {
                        // Username, password and profile name are trimmed but the limit is not. A
                        // blank comment is sent as null instead of an empty string.
                        repository.createTicket(
                            request = TicketRequest(
                                username = username.trim(),
                                password = password.trim(),
                                profileName = profileName.trim(),
                                activationLimit = limit.ifBlank { "1" },
                                comment = comment.ifBlank { null }
                            ),
                            batchRole = TicketBatchRole.STANDALONE,
                            batchRemaining = 0
                        ).onSuccess {
                            // Sets the success text and clears the error before clearForm(), then
                            // reloads so the user counts include the new ticket.
                            success = Strings.ticketCreated
                            error = null
                            clearForm()
                            reload()
                        }.onFailure {
                            error = it.message
                            success = null
                        }
                    }
                }
            ) {
                Text(Strings.createTicket)
            }
        }
        profiles.forEach { profile ->
            JpCard {
                // Tapping a profile row empties the credential fields and puts the profile name
                // into the form, so the form targets that profile. A null rate limit shows a
                // fallback label, and a missing count shows as 0 users.
                JpPrimaryRow(
                    primary = profile.name,
                    secondary = profile.rateLimit ?: "No rate limit configured",
                    trailing = { JpStatusChip(text = "${counts[profile.name] ?: 0} users") }
                ) {
                    username = ""; password = ""; limit = "1"; comment = ""
                    profileName = profile.name
                }
                // Every card gets the same screen-wide error value, so one failure shows in all
                // terminals.
                MikroTikTerminal(
                    title = "/ip hotspot user add profile=\"${profile.name}\"",
                    error = error
                )
                // Checks only the username and password, because the profile comes from this card
                // and not from the profile-name field.
                OutlinedButton(
                    enabled = routerOnline && username.isNotBlank() && password.isNotBlank(),
                    shape = MaterialTheme.shapes.medium,
                    onClick = {
                        coroutineScope.launch {
                            repository.createTicket(
                                request = TicketRequest(
                                    username = username.trim(),
                                    password = password.trim(),
                                    profileName = profile.name,
                                    activationLimit = limit.ifBlank { "1" },
                                    comment = comment.ifBlank { null }
                                ),
                                batchRole = TicketBatchRole.STANDALONE,
                                batchRemaining = 0
                            ).onSuccess {
                                // Sets the success text and clears the error, like the form path. A
                                // failure here sets the error and clears that message.
                                success = Strings.ticketCreated
                                error = null
                                clearForm()
                                reload()
                            }.onFailure {
                                error = it.message
                                success = null
                            }
                        }
                    }) {
                    Text("Apply")
                }
            }
        }
        // The profiles themselves: the add/edit form, then one card per profile with its edit and
        // delete buttons.
        JpCard {
            ProfilesFormContent(routerOnline, editId, name, rate, shared, session, coroutineScope, repository,
                successState, profilesState, errorState, countsState)
        }
        profiles.forEach { profile ->
            JpCard {
                with(ProfileCardContent(profile, countsState, coroutineScope, repository, routerOnline, editId, name,
                    rate, shared, session, profilesState, errorState)) { Content() }
            }
        }
    }
}

/**
 * Runs in the screen's coroutine scope, so the work is cancelled when the screen leaves
 * composition. A failed profile load only sets the error text and keeps the old list. A failed
 * count load is not reported and leaves the old counts in place. Users with no profile field are
 * counted under "", so rows with profiles a, a, b give {a=2, b=1}.
 */
internal fun reload(
    scope: CoroutineScope,
    repository: RouterRepository,
    profiles: MutableState<List<HotspotUserProfile>>,
    error: MutableState<String?>,
    counts: MutableState<Map<String, Int>>,
) = scope.launch {
    error.value = null
    repository.ensureConnected()
    repository.listUserProfiles().onSuccess { profiles.value = it }.onFailure { error.value = it.message }
    // Number of hotspot users per profile
    repository.listTable("/ip/hotspot/user").onSuccess { rows -> counts.value = rows.groupingBy { it["profile"].orEmpty() }.eachCount() }
}

/** Empties the profile form, which then adds a new profile. */
internal fun clearForm(
    editId: MutableState<String>,
    name: MutableState<String>,
    rate: MutableState<String>,
    shared: MutableState<String>,
    session: MutableState<String>,
) {
    editId.value = ""
    name.value = ""
    rate.value = ""
    shared.value = ""
    session.value = ""
}

// The profile parts read and write the form's holders through these.
internal fun MutableState<String>.readEditId() = value
internal fun MutableState<String>.readName() = value
internal fun MutableState<String>.writeName(v: String) { value = v }
internal fun MutableState<String>.readRate() = value
internal fun MutableState<String>.writeRate(v: String) { value = v }
internal fun MutableState<String>.readShared() = value
internal fun MutableState<String>.writeShared(v: String) { value = v }
internal fun MutableState<String>.readSession() = value
internal fun MutableState<String>.writeSession(v: String) { value = v }
internal fun MutableState<String?>.writeError(v: String?) { value = v }

/** The profile form's field labels and its clear button's text. */
internal object ProfilesScreenLabels {
    val nameLabel: @Composable () -> Unit = { Text(Strings.tr("Nom", "Name")) }
    val rateLabel: @Composable () -> Unit = { Text(Strings.rateLimitLabel) }
    val sharedLabel: @Composable () -> Unit = { Text(Strings.sharedUsers) }
    val sessionLabel: @Composable () -> Unit = { Text(Strings.tr("Durée de session (ex. 1h)", "Session timeout (e.g. 1h)")) }
    val clearFormLabel: String get() = Strings.cancel
}

@Composable
internal fun editButtonLabel() = Text(Strings.editProfile)

@Composable
internal fun deleteButtonLabel() = Text(Strings.delete)
