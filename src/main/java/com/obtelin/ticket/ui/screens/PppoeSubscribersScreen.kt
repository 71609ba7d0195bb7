/*
 * PPPoE subscribers: the server's state (ServerStatusItem), the subscriber cards
 * (PppoeSubscriberCardItem with SubscriberRowContent), the bandwidth plans (PppoeSubscriberItemContent
 * and the add-plan button PppoeAddPlanButton), the live sessions (PppoeSubscriberMapItem) and
 * the subscriber form. Every action goes through act, which posts the outcome and reads the router
 * again through reloadPppoe.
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.obtelin.ticket.data.pppoe.PppoeService
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpLoadingCard
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn
import org.koin.compose.koinInject

/** Today's date on this device. */
internal fun today(): LocalDate = Clock.System.todayIn(TimeZone.currentSystemDefault())

/** Reads subscribers, sessions, plans, servers and interfaces; a failed read is posted in [message]. */
internal suspend fun reloadPppoe(
    service: PppoeService,
    repository: RouterRepository,
    loading: MutableState<Boolean>,
    subs: MutableState<List<PppoeService.Subscriber>>,
    active: MutableState<List<Map<String, String>>>,
    profiles: MutableState<List<Map<String, String>>>,
    servers: MutableState<List<Map<String, String>>>,
    ifaces: MutableState<List<String>>,
    message: MutableState<Pair<Boolean, String>?>,
) {
    // loading is raised before the reads and lowered after all of them. The reads run one after
    // another, not in parallel.
    loading.value = true
    // Only the subscriber read reports a failure. A failed read of sessions, plans, servers or
    // interfaces silently keeps that list's previous value, and a successful subscriber read does
    // not clear an earlier message.
    service.subscribers()
        .onSuccess { subs.value = it }
        .onFailure { message.value = false to (it.message ?: Strings.tr("Lecture impossible", "Cannot read")) }
    service.active().onSuccess { active.value = it }
    service.profiles().onSuccess { profiles.value = it }
    service.servers().onSuccess { servers.value = it }
    // Interfaces whose type starts with "pppoe" are left out of the list. A row with no type
    // counts as non-PPPoE and is kept, and a row without a name is dropped.
    repository.listTable("/interface").onSuccess { rows ->
        ifaces.value = rows.filter { !it["type"].orEmpty().startsWith("pppoe") }.mapNotNull { it["name"] }
    }
    loading.value = false
}

/** Posts [result] (its failure text, or [success]) and reads the router again. */
internal suspend fun act(
    scope: CoroutineScope,
    message: MutableState<Pair<Boolean, String>?>,
    service: PppoeService,
    repository: RouterRepository,
    loading: MutableState<Boolean>,
    subs: MutableState<List<PppoeService.Subscriber>>,
    active: MutableState<List<Map<String, String>>>,
    profiles: MutableState<List<Map<String, String>>>,
    servers: MutableState<List<Map<String, String>>>,
    ifaces: MutableState<List<String>>,
    result: Result<Unit>,
    success: String,
) {
    // An exception without a message shows "Échec" in either language. Each call replaces whatever
    // message was there before.
    message.value = result.fold({ true to success }, { false to (it.message ?: "Échec") })
    // The reload runs after a failure as well, so the lists match the router. If its subscriber
    // read fails, that error replaces the action's message.
    reloadPppoe(service, repository, loading, subs, active, profiles, servers, ifaces, message)
}

/**
 * Plain text label for an interface name, with no styling of its own.
 */
@Composable
internal fun InterfaceLabel(name: String) = Text(name)

@Composable
fun PppoeSubscribersScreen() {
    val repo = koinInject<RouterRepository>()
    // The service is rebuilt only when the injected repository instance changes, so recompositions
    // reuse it.
    val service = remember(repo) { PppoeService(repo) }
    val scope = rememberCoroutineScope()
    // loading starts true, so the loading card shows before the first read ends.
    val loading = remember { mutableStateOf(true) }
    val message = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    val subs = remember { mutableStateOf<List<PppoeService.Subscriber>>(emptyList()) }
    val active = remember { mutableStateOf<List<Map<String, String>>>(emptyList()) }
    val profiles = remember { mutableStateOf<List<Map<String, String>>>(emptyList()) }
    val servers = remember { mutableStateOf<List<Map<String, String>>>(emptyList()) }
    val ifaces = remember { mutableStateOf<List<String>>(emptyList()) }
    // A non-null value shows the subscriber form. A Subscriber with a blank id opens it in create
    // mode.
    val editing = remember { mutableStateOf<PppoeService.Subscriber?>(null) }
    // A non-null value opens the delete confirmation for that subscriber.
    val toDelete = remember { mutableStateOf<PppoeService.Subscriber?>(null) }
    val addingProfile = remember { mutableStateOf(false) }
    val profileName = remember { mutableStateOf("") }
    val rate = remember { mutableStateOf("") }

    // The router is read once when the screen enters composition. After that, reads happen only
    // through act.
    LaunchedEffect(Unit) { reloadPppoe(service, repo, loading, subs, active, profiles, servers, ifaces, message) }

    // This holds the names of the active sessions. online.size counts distinct names, so two
    // sessions under one login count once in the header.
    val online = active.value.mapNotNull { it["name"] }.toSet()
    val list = subs.value
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm),
    ) {
        item {
            JpScreenHeader(
                title = Strings.tr("Abonnés PPPoE", "PPPoE subscribers"),
                subtitle = Strings.tr("${list.size} abonné(s) · ${online.size} en ligne", "${list.size} subscriber(s) · ${online.size} online"),
            )
        }
        item { JpLoadingCard(loading.value, Strings.tr("Lecture des abonnés…", "Reading subscribers…")) }
        message.value?.let { (ok, text) ->
            item { Text(text, color = if (ok) ObteLinColors.success else ObteLinColors.error) }
        }
        // ServerStatusItem builds this item's content, and it is invoked with the item scope.
        item { ServerStatusItem(servers, ifaces, scope, service, repo, message, loading, subs, active, profiles).invoke(this) }
        item {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs)) {
                // An all-empty Subscriber has a blank id, which SubscriberForm treats as a new
                // subscriber.
                OutlinedButton(onClick = { editing.value = PppoeService.Subscriber("", "", "", false, "", "", "") }) {
                    Text(Strings.tr("+ Abonné", "+ Subscriber"))
                }
                // Each press shows or hides the add-plan form.
                OutlinedButton(onClick = { addingProfile.value = !addingProfile.value }) {
                    Text(Strings.tr("+ Forfait", "+ Plan"))
                }
            }
        }
        // The key includes the id, so opening a different existing subscriber creates a new item
        // and the form's remembered fields start from that subscriber.
        editing.value?.let { s ->
            item(key = "form-${s.id}") {
                SubscriberForm(s, profiles.value, scope, service, repo, message, loading, subs, active, profiles, servers, ifaces, editing)
            }
        }
        if (addingProfile.value) {
            item {
                JpCard {
                    OutlinedTextField(profileName.value, { profileName.value = it }, label = { Text(Strings.tr("Nom du forfait", "Plan name")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(rate.value, { rate.value = it }, label = { Text(Strings.tr("Débit (montée/descente, ex. 2M/10M)", "Rate (up/down, e.g. 2M/10M)")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    // A new PppoeAddPlanButton is built on every recomposition; the click lambda
                    // is remembered inside Content.
                    PppoeAddPlanButton(scope, service, repo, profileName, addingProfile, profiles, rate, message, loading, subs, active, servers, ifaces).Content()
                }
            }
        }
        item { Text(Strings.tr("Abonnés", "Subscribers"), fontWeight = FontWeight.Bold) }
        // today().toString() gives an ISO date such as 2024-03-01, the same YYYY-MM-DD form the
        // due-date field asks for.
        val cards = PppoeSubscriberCardItem(
            list, today().toString(), online, scope, service, repo, message, loading,
            subs, active, profiles, servers, ifaces, editing, toDelete,
        )
        // Subscriber items are keyed through ItemKeyLambda with the id selector and the list.
        items(list.size, key = ItemKeyLambda({ it.id }, list)) { i -> cards.invoke(this, i) }
        item { Text(Strings.tr("Forfaits", "Plans"), fontWeight = FontWeight.Bold) }
        val plans = PppoeSubscriberItemContent(profiles.value, subs)
        // There is one plan item per profile row read from the router.
        items(profiles.value.size) { i -> plans.invoke(this, i) }
        // The sessions heading and its items appear only when at least one session is active.
        if (active.value.isNotEmpty()) {
            item { Text(Strings.tr("Sessions actives", "Active sessions"), fontWeight = FontWeight.Bold) }
            val sessions = PppoeSubscriberMapItem(active.value, scope, service, repo, loading, subs, message, active, profiles, servers, ifaces)
            items(active.value.size) { i -> sessions.invoke(this, i) }
        }
    }

    toDelete.value?.let { s ->
        AlertDialog(
            onDismissRequest = { toDelete.value = null },
            confirmButton = {
                TextButton(onClick = {
                    toDelete.value = null
                    scope.launch {
                        // service.delete(s) runs while act's arguments are built, so the deletion
                        // is done before act posts the result. The English text leaves out the
                        // name.
                        act(scope, message, service, repo, loading, subs, active, profiles, servers, ifaces,
                            service.delete(s), Strings.tr("${s.name} supprimé.", "Deleted."))
                    }
                }) { Text(Strings.tr("Supprimer", "Delete"), color = ObteLinColors.error) }
            },
            dismissButton = { TextButton(onClick = { toDelete.value = null }) { Text(Strings.tr("Annuler", "Cancel")) } },
            title = { Text(Strings.tr("Supprimer ${s.name} ?", "Delete ${s.name}?")) },
            text = { Text(Strings.tr("Son accès et sa session en cours sont coupés.", "Access and live session end.")) },
        )
    }
}

/** Creates ([s] has no id) or edits a subscriber; an existing one can also be renewed for a month. */
@Composable
private fun SubscriberForm(
    s: PppoeService.Subscriber,
    plans: List<Map<String, String>>,
    scope: CoroutineScope,
    service: PppoeService,
    repo: RouterRepository,
    message: MutableState<Pair<Boolean, String>?>,
    loading: MutableState<Boolean>,
    subs: MutableState<List<PppoeService.Subscriber>>,
    active: MutableState<List<Map<String, String>>>,
    profiles: MutableState<List<Map<String, String>>>,
    servers: MutableState<List<Map<String, String>>>,
    ifaces: MutableState<List<String>>,
    editing: MutableState<PppoeService.Subscriber?>,
) {
    // These states are remembered in the form's lazy item, not keyed to s. Edits survive
    // recomposition, and the fields reset only when the item is recreated.
    val name = remember { mutableStateOf(s.name) }
    // The password always starts empty. For an existing subscriber, the label says a blank
    // password leaves it unchanged.
    val password = remember { mutableStateOf("") }
    val profile = remember { mutableStateOf(s.profile) }
    val label = remember { mutableStateOf(s.label) }
    // A subscriber with no due date starts with an empty field.
    val expiry = remember { mutableStateOf(s.expiry.orEmpty()) }
    val callerId = remember { mutableStateOf(s.callerId) }
    // A blank id marks a creation. It decides the title, the password label and whether renewal is
    // offered.
    val isNew = s.id.isBlank()
    JpCard {
        Text(if (isNew) Strings.tr("Nouvel abonné", "New subscriber") else s.name, fontWeight = FontWeight.Bold)
        // The login is trimmed on every keystroke, so a space typed at either end disappears at
        // once.
        OutlinedTextField(name.value, { name.value = it.trim() }, label = { Text(Strings.tr("Identifiant", "Login")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(
            password.value, { password.value = it },
            label = { Text(if (isNew) Strings.tr("Mot de passe", "Password") else Strings.tr("Mot de passe (vide = inchangé)", "Password (blank = unchanged)")) },
            singleLine = true, modifier = Modifier.fillMaxWidth(),
        )
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs)) {
            // Profile rows without a name give no chip. If the subscriber's profile is not in the
            // list, no chip is selected.
            plans.mapNotNull { it["name"] }.forEach { p ->
                FilterChip(selected = profile.value == p, onClick = { profile.value = p }, label = { Text(p) })
            }
        }
        OutlinedTextField(label.value, { label.value = it }, label = { Text(Strings.tr("Nom du client", "Customer name")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
        // The due date is trimmed as typed, and a blank value is sent as null when saving.
        OutlinedTextField(expiry.value, { expiry.value = it.trim() }, label = { Text(Strings.tr("Échéance (AAAA-MM-JJ)", "Due date (YYYY-MM-DD)")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(callerId.value, { callerId.value = it }, label = { Text(Strings.tr("MAC liée (facultatif)", "Bound MAC (optional)")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs)) {
            OutlinedButton(onClick = {
                scope.launch {
                    // A blank id is sent as null and so is a blank due date. The other fields pass
                    // exactly as held.
                    val r = service.save(
                        s.id.ifBlank { null }, name.value, password.value, profile.value,
                        label.value, expiry.value.ifBlank { null }, callerId.value,
                    )
                    // The form closes only after a successful save, so after a failure the typed
                    // values stay on screen for another try.
                    if (r.isSuccess) editing.value = null
                    act(scope, message, service, repo, loading, subs, active, profiles, servers, ifaces, r,
                        Strings.tr("Abonné « ${name.value} » enregistré.", "Subscriber saved."))
                }
            }) { Text(Strings.tr("Enregistrer", "Save")) }
            // Renewal is offered only for subscribers that already exist on the router.
            if (!isNew) {
                // The form closes first, then RenewHandler is built for this subscriber and
                // invoked at once.
                OutlinedButton(onClick = {
                    editing.value = null
                    RenewHandler(s, scope, service, message, repo, loading, subs, active, profiles, servers, ifaces).invoke()
                }) { Text(Strings.tr("Prolonger d'un mois", "Renew one month")) }
            }
            // Cancel only closes the form; nothing is written to the router.
            TextButton(onClick = { editing.value = null }) { Text(Strings.tr("Annuler", "Cancel")) }
        }
        // This note stays under the buttons in both create and edit mode.
        Text(
            Strings.tr("Le routeur coupe l'abonné le lendemain de son échéance.", "The router cuts the subscriber the day after the due date."),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
