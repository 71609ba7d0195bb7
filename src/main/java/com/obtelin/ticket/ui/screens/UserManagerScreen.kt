/*
 * User Manager (RADIUS accounts): header with refresh (UserManagerHeaderItem), status banner with
 * the one-tap link to the hotspot (UserManagerItem), the add-account form (UserFormContent and
 * UserManagerAddButton), the profile form (UserManagerProfileForm), bulk generation (generateUsers, its
 * progress card and the created list), the accounts (UserManagerUserItemContent: switch, and delete
 * once the dialog below is answered) and the profiles with their limitations
 * (UserManagerProfileCardContent). Every action reads everything again through reload.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.font.FontWeight
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.usermanager.UserManagerService
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/** Label of the header's action: read the router again. */
internal val buttonLabel: String get() = Strings.refresh

/** Label of a profile card's delete action. */
@Composable
internal fun userManagerButtonLabel() = Text(Strings.tr("Supprimer", "Delete"), color = ObteLinColors.error)

/** Label of an account row's delete action: the same as a profile card's. */
@Composable
internal fun buttonLabel() = userManagerButtonLabel()

/** An account row's switch: turns the account on or off, then reads everything again. */
internal fun toggleHandler(
    scope: CoroutineScope,
    service: UserManagerService,
    flavor: UserManagerService.Flavor,
    id: String,
    message: MutableState<Pair<Boolean, String>?>,
    loading: MutableState<Boolean>,
    status: MutableState<UserManagerService.Status?>,
    users: MutableState<List<Map<String, String>>>,
    profiles: MutableState<List<Map<String, String>>>,
    sessions: MutableState<List<Map<String, String>>>,
    limits: MutableState<List<Map<String, String>>>,
    profLimits: MutableState<List<Map<String, String>>>,
    userProfiles: MutableState<List<Map<String, String>>>,
): (Boolean) -> Unit = { on ->
    scope.launch {
        // The launch returns at once, so the switch's callback does not wait for the change or for
        // the reload that follows it.
        setEnabledAndReload(service, flavor, id, on, message, loading, status, users, profiles, sessions, limits, profLimits, userProfiles)
    }
}

/** The account delete that waits for the operator's answer; UserManagerScreen asks it. */
internal val userDeleteToConfirm = mutableStateOf<ConfirmUserDelete?>(null)

/** An account row's delete button: asks first (the answer goes to ConfirmUserDelete). */
internal fun clickHandler(
    scope: CoroutineScope,
    service: UserManagerService,
    flavor: UserManagerService.Flavor,
    id: String,
    message: MutableState<Pair<Boolean, String>?>,
    loading: MutableState<Boolean>,
    status: MutableState<UserManagerService.Status?>,
    users: MutableState<List<Map<String, String>>>,
    profiles: MutableState<List<Map<String, String>>>,
    sessions: MutableState<List<Map<String, String>>>,
    limits: MutableState<List<Map<String, String>>>,
    profLimits: MutableState<List<Map<String, String>>>,
    userProfiles: MutableState<List<Map<String, String>>>,
): () -> Unit = {
    userDeleteToConfirm.value = ConfirmUserDelete(scope, service, flavor, id, message, loading, status, users, profiles,
        sessions, limits, profLimits, userProfiles)
}

/** The operator's answer: once confirmed, LaunchDeleteUser deletes the account and reads everything again. */
internal suspend fun runUserDelete(
    service: UserManagerService,
    flavor: UserManagerService.Flavor,
    id: String,
    confirmed: Boolean,
    message: MutableState<Pair<Boolean, String>?>,
    loading: MutableState<Boolean>,
    status: MutableState<UserManagerService.Status?>,
    users: MutableState<List<Map<String, String>>>,
    profiles: MutableState<List<Map<String, String>>>,
    sessions: MutableState<List<Map<String, String>>>,
    limits: MutableState<List<Map<String, String>>>,
    profLimits: MutableState<List<Map<String, String>>>,
    userProfiles: MutableState<List<Map<String, String>>>,
) {
    // A cancel does nothing here; the dialog has already cleared the pending delete.
    if (!confirmed) return
    // coroutineScope waits for every coroutine that LaunchDeleteUser starts in this scope, so
    // runUserDelete returns only after that work ends.
    coroutineScope {
        LaunchDeleteUser(this, service, flavor, id, message, loading, status, users, profiles, sessions, limits, profLimits, userProfiles)()
    }
}

/** An account's login: "name" on RouterOS 7, "username" on the v5 package. */
internal fun uname(user: Map<String, String>): String = user["name"] ?: user["username"].orEmpty()

/** The profile attached to account [name] (v7 user-profile rows, else the v5 account's own). */
internal fun profileOf(
    userProfiles: MutableState<List<Map<String, String>>>,
    users: MutableState<List<Map<String, String>>>,
    name: String,
): String = userProfiles.value.lastOrNull { it["user"] == name }?.get("profile")
    ?: users.value.firstOrNull { uname(it) == name }?.get("actual-profile").orEmpty()

/**
 * A null value clears the message line.
 */
internal fun setMessage(message: MutableState<Pair<Boolean, String>?>, value: Pair<Boolean, String>?) {
    message.value = value
}

/** Reads the status and, for its flavor, every table the screen shows. */
internal suspend fun reload(
    service: UserManagerService,
    loading: MutableState<Boolean>,
    status: MutableState<UserManagerService.Status?>,
    users: MutableState<List<Map<String, String>>>,
    profiles: MutableState<List<Map<String, String>>>,
    sessions: MutableState<List<Map<String, String>>>,
    limits: MutableState<List<Map<String, String>>>,
    profLimits: MutableState<List<Map<String, String>>>,
    userProfiles: MutableState<List<Map<String, String>>>,
) {
    // Loading covers the whole read, from the status query through the last table.
    loading.value = true
    val s = service.status()
    status.value = s
    // With flavor NONE no table is read, and the lists keep whatever an earlier reload put there.
    if (s.flavor != UserManagerService.Flavor.NONE) {
        // The reads run one after another, and any read that fails becomes an empty list instead
        // of stopping the rest.
        users.value = service.users(s.flavor).getOrDefault(emptyList())
        profiles.value = service.profiles(s.flavor).getOrDefault(emptyList())
        sessions.value = service.sessions(s.flavor).getOrDefault(emptyList())
        // These three tables are read without a flavor, unlike the three above.
        limits.value = service.limitations().getOrDefault(emptyList())
        profLimits.value = service.profileLimitations().getOrDefault(emptyList())
        userProfiles.value = service.userProfiles().getOrDefault(emptyList())
    }
    loading.value = false
}

/**
 * The User Manager screen. It keeps all lists, forms and progress in remembered holders and hands
 * them to the item builders. Each action ends by calling reload.
 */
@Composable
fun UserManagerScreen() {
    val repo = koinInject<RouterRepository>()
    // The service is rebuilt only when the injected repository instance changes.
    val service = remember(repo) { UserManagerService(repo) }
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // Starts true so the loader shows before the first reload ends.
    val loading = remember { mutableStateOf(true) }
    val status = remember { mutableStateOf<UserManagerService.Status?>(null) }
    // The Boolean picks the colour: true draws in the success colour, false in the error colour.
    val message = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    val users = remember { mutableStateOf<List<Map<String, String>>>(emptyList()) }
    val profiles = remember { mutableStateOf<List<Map<String, String>>>(emptyList()) }
    val sessions = remember { mutableStateOf<List<Map<String, String>>>(emptyList()) }
    val limits = remember { mutableStateOf<List<Map<String, String>>>(emptyList()) }
    val profLimits = remember { mutableStateOf<List<Map<String, String>>>(emptyList()) }
    val userProfiles = remember { mutableStateOf<List<Map<String, String>>>(emptyList()) }
    val generated = remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    // Null means no generation is running. While it is non-null the generate button stays disabled
    // and the progress card shows.
    val progress = remember { mutableStateOf<Float?>(null) }
    // Which form is open: "user", "profile" or "generate".
    val form = remember { mutableStateOf<String?>(null) }
    // Only the "+ Account" button sets it; the account form shows only when this is true and the
    // "user" form is chosen.
    val showAdd = remember { mutableStateOf(false) }
    val name = remember { mutableStateOf("") }
    val pass = remember { mutableStateOf("") }
    val prof = remember { mutableStateOf("") }
    val shared = remember { mutableStateOf("1") }
    val pName = remember { mutableStateOf("") }
    // "30d" matches one of the profile form's chips, so that chip starts selected.
    val validity = remember { mutableStateOf("30d") }
    val price = remember { mutableStateOf("") }
    val down = remember { mutableStateOf("") }
    val up = remember { mutableStateOf("") }
    val uptime = remember { mutableStateOf("") }
    val transfer = remember { mutableStateOf("") }
    // The generation form starts at 10 accounts, prefix "um", length 6 and separate passwords.
    val count = remember { mutableStateOf("10") }
    val prefix = remember { mutableStateOf("um") }
    val length = remember { mutableStateOf("6") }
    val same = remember { mutableStateOf(false) }

    // Keyed on Unit, so the first read runs once per entry into composition.
    LaunchedEffect(Unit) { reload(service, loading, status, users, profiles, sessions, limits, profLimits, userProfiles) }

    // Until a status arrives, actions use the V7 flavor.
    val flavor = status.value?.flavor ?: UserManagerService.Flavor.V7
    // Profiles without a name are left out of the profile choices.
    val profileNames = profiles.value.mapNotNull { it["name"] }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm),
    ) {
        item { with(UserManagerHeaderItem(scope, service, loading, status, users, profiles, sessions, limits, profLimits, userProfiles)) { invoke() } }
        item { UserManagerLoadingItem(loading)(this) }
        // The message takes its own row, coloured by its success flag.
        message.value?.let { (ok, text) -> item { Text(text, color = if (ok) ObteLinColors.success else ObteLinColors.error) } }
        status.value?.let { s ->
            item {
                with(UserManagerItem(s, scope, service, message, loading, status, users, profiles, sessions, limits, profLimits, userProfiles)) { lazyitem() }
            }
        }
        item {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs)) {
                // Choosing another form replaces form, so only one form card shows at a time.
                OutlinedButton(onClick = { form.value = "user"; showAdd.value = true }) { Text(Strings.tr("+ Compte", "+ Account")) }
                OutlinedButton(onClick = { form.value = "profile" }) { Text(Strings.tr("+ Profil", "+ Profile")) }
                OutlinedButton(onClick = { form.value = "generate" }) { Text(Strings.tr("Générer des comptes", "Generate accounts")) }
            }
        }
        if (form.value == "user" && showAdd.value) {
            item {
                JpCard {
                    UserFormContent(profileNames, name, pass, shared, prof, { Text(Strings.tr("Identifiant", "Login")) },
                        { Text(Strings.tr("Mot de passe", "Password")) }, { Text(Strings.tr("Appareils simultanés", "Shared devices")) })()
                    UserManagerAddButton(scope, service, flavor, name, showAdd, pass, prof, shared, message, loading, status, users, profiles, sessions, limits, profLimits, userProfiles)()
                }
            }
        }
        if (form.value == "profile") {
            item {
                JpCard {
                    UserManagerProfileForm(pName, validity, price, down, up, uptime, transfer)()
                    // Enabled only with a non-blank name. The form closes before the request
                    // starts, and its fields keep their values for the next time it opens.
                    TextButton(enabled = pName.value.isNotBlank(), onClick = {
                        form.value = null
                        scope.launch {
                            val r = service.addProfile(pName.value, validity.value, price.value,
                                UserManagerService.Limitation(down.value, up.value, uptime.value, transfer.value))
                            // r is a Result. On success the French text names the profile; on
                            // failure the error's message is shown, or "Échec" when it has none.
                            // The reload runs in both cases.
                            setMessage(message, r.fold({ true to Strings.tr("Profil « ${pName.value} » créé.", "Profile created.") }, { false to (it.message ?: "Échec") }))
                            reload(service, loading, status, users, profiles, sessions, limits, profLimits, userProfiles)
                        }
                    }) { Text(Strings.tr("Créer le profil", "Create profile")) }
                }
            }
        }
        if (form.value == "generate") {
            item {
                JpCard {
                    // Digits only and at most 3 characters, so 1 to 999 accounts.
                    OutlinedTextField(count.value, { count.value = it.filter(Char::isDigit).take(3) }, label = { Text(Strings.tr("Nombre de comptes", "Number of accounts")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(prefix.value, { prefix.value = it.trim().take(8) }, label = { Text(Strings.tr("Préfixe", "Prefix")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    // Digits only and at most 2 characters, so at most 99.
                    OutlinedTextField(length.value, { length.value = it.filter(Char::isDigit).take(2) }, label = { Text(Strings.tr("Longueur", "Length")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    // Writes the same prof holder that the account form uses, so a profile picked
                    // in one form is already chosen in the other.
                    ProfileChips(profileNames, prof.value) { prof.value = it }
                    Row {
                        Text(Strings.tr("Mot de passe = identifiant", "Password = login"), Modifier.weight(1f))
                        Switch(same.value, { same.value = it })
                    }
                    // A blank or zero count gives 0, which disables the button; "007" counts as 7.
                    val n = count.value.toIntOrNull() ?: 0
                    TextButton(enabled = n > 0 && progress.value == null, onClick = {
                        form.value = null
                        scope.launch {
                            generateUsers(progress, service, flavor, n, prefix, length, same, prof, generated, message,
                                loading, status, users, profiles, sessions, limits, profLimits, userProfiles)
                        }
                    }) { Text(Strings.tr("Générer", "Generate")) }
                }
            }
        }
        // The progress card shows only while a generation has a progress value.
        progress.value?.let { p -> item { with(UserManagerItemContent(p)) { Content() } } }
        // The list of created accounts shows only once some exist.
        if (generated.value.isNotEmpty()) item { UserManagerStatsItem(clipboard, generated, message)(this) }
        item { Text(Strings.tr("Comptes (${users.value.size})", "Accounts (${users.value.size})"), fontWeight = FontWeight.Bold) }
        val list = users.value
        // Rows are built by index over the list read just above.
        items(list.size) { i ->
            UserManagerUserItemContent(list, sessions, scope, service, flavor, userProfiles, users, message, loading, status, profiles, limits, profLimits)(this, i)
        }
        item { Text(Strings.tr("Profils (${profiles.value.size})", "Profiles (${profiles.value.size})"), fontWeight = FontWeight.Bold) }
        val profs = profiles.value
        items(profs.size) { i ->
            val p = profs[i]
            val pn = p["name"].orEmpty()
            // Follows each of this profile's link rows to the limitation it names. For example, a
            // link {profile=p1, limitation=L1} yields the limitation row named L1. Links whose
            // limitation is missing are dropped.
            val lim = profLimits.value.filter { it["profile"] == pn }
                .mapNotNull { pl -> limits.value.firstOrNull { it["name"] == pl["limitation"] } }
            JpCard {
                UserManagerProfileCardContent(p, scope, service, flavor, pn, lim, userProfiles, message, loading, status, users, profiles, sessions, limits, profLimits)(this)
            }
        }
    }
    // The pending delete is a file-level state, not remembered by this screen. Any answer clears
    // it before calling confirm, and tapping outside the dialog counts as a no.
    userDeleteToConfirm.value?.let { confirm ->
        val answer = { yes: Boolean -> userDeleteToConfirm.value = null; confirm(yes) }
        AlertDialog(
            onDismissRequest = { answer(false) },
            confirmButton = { TextButton({ answer(true) }) { Text(Strings.delete) } },
            dismissButton = { TextButton({ answer(false) }) { Text(Strings.cancel) } },
            text = { Text(Strings.tr("Supprimer ce compte du routeur ?", "Delete this account from the router?")) },
        )
    }
}

/** One chip per profile; tapping the chosen one again clears it (no profile). */
@Composable
internal fun ProfileChips(names: List<String>, selected: String, onSelect: (String) -> Unit) {
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs)) {
        // Tapping the selected chip again sends "" and clears the choice; any other chip sends its
        // own name.
        names.forEach { p ->
            FilterChip(selected = selected == p, onClick = { onSelect(if (selected == p) "" else p) }, label = { Text(p) })
        }
    }
}
