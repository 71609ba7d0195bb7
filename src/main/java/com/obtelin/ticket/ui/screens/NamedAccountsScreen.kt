/*
 * Named accounts (staff, partners, loyal clients, guests): the router's accounts read through
 * AccountService, a card per account with its actions (NamedCardContent, NamedAccountActions) and
 * the create/edit form (NamedAccountsScreenContent). Every action goes through act, which runs the
 * router call, posts its outcome and reads the accounts, plans and online users again.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import com.obtelin.ticket.data.accounts.AccountKind
import com.obtelin.ticket.data.accounts.AccountService
import com.obtelin.ticket.data.accounts.AccountSpec
import com.obtelin.ticket.data.accounts.NamedAccount
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.security.routerOps
import com.obtelin.ticket.platform.ShareHelper
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/** The account service of the active router. */
internal fun svc(repo: RouterRepository): AccountService = AccountService(repo.routerOps())

/** Colour of an account kind (badge and chips). */
internal fun kColor(kind: AccountKind): Color = when (kind) {
    // The when has no else branch, so every AccountKind must have a colour here for this to
    // compile.
    AccountKind.STAFF -> ObteLinColors.cyan
    AccountKind.PARTNER -> ObteLinColors.magentaBright
    AccountKind.CLIENT -> ObteLinColors.success
    AccountKind.GUEST -> ObteLinColors.amber
}

/** Reads the accounts, the plans (hotspot user profiles) and the names of the users online. */
private suspend fun reloadAccounts(
    repo: RouterRepository,
    msg: MutableState<Pair<String, Boolean>?>,
    accounts: MutableState<List<NamedAccount>>,
    plans: MutableState<List<String>>,
    online: MutableState<Set<String>>,
) {
    // The three reads are independent. Only a failed account read posts a message. A failed plan
    // or online read silently keeps the previous list.
    runCatching { svc(repo).list() }
        .onSuccess { accounts.value = it }
        .onFailure { msg.value = Strings.tr("Lecture des comptes impossible : ${it.message}", "Cannot read accounts: ${it.message}") to false }
    // Plans are the names of the hotspot user profiles. A row without a name is dropped.
    repo.listTable("/ip/hotspot/user/profile").onSuccess { rows ->
        plans.value = rows.mapNotNull { it["name"] }
    }
    // The online set holds user names. Each card is matched against it by account name.
    repo.activeUsers().onSuccess { users -> online.value = users.map { it.user }.toSet() }
}

/** Runs [block] on the router while busy, posts its text (or the failure) and reads everything again. */
internal fun act(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    msg: MutableState<Pair<String, Boolean>?>,
    repo: RouterRepository,
    accounts: MutableState<List<NamedAccount>>,
    plans: MutableState<List<String>>,
    online: MutableState<Set<String>>,
    block: suspend () -> Any?,
) {
    // Set before launching, so buttons turn off at once. It is cleared only after the reload ends.
    busy.value = true
    scope.launch {
        // A String result becomes the success text; any other result, including Unit or null,
        // shows "Saved.". An exception shows its message, or "Failed" if it has none. Example: a
        // block returning "Reset" posts ("Reset", true).
        runCatching { block() }
            .onSuccess { msg.value = ((it as? String) ?: Strings.tr("Enregistré.", "Saved.")) to true }
            .onFailure { msg.value = (it.message ?: Strings.tr("Échec", "Failed")) to false }
        // The reload runs after success and after failure alike. If the account read then fails,
        // its message replaces the action's outcome.
        reloadAccounts(repo, msg, accounts, plans, online)
        busy.value = false
    }
}

@Composable
fun NamedAccountsScreen() {
    val repo: RouterRepository = koinInject()
    val share: ShareHelper = koinInject()
    val clip = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    val accounts = remember { mutableStateOf<List<NamedAccount>>(emptyList()) }
    val plans = remember { mutableStateOf<List<String>>(emptyList()) }
    val online = remember { mutableStateOf<Set<String>>(emptySet()) }
    val original = remember { mutableStateOf<NamedAccount?>(null) }
    val edit = remember { mutableStateOf<AccountSpec?>(null) }
    // Starts true, so the progress bar shows and New stays disabled until the first read ends.
    val busy = remember { mutableStateOf(true) }
    val msg = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    val confirmDelete = remember { mutableStateOf<String?>(null) }

    // Runs once while the screen stays in composition. It clears busy itself because it does not
    // go through act.
    LaunchedEffect(Unit) {
        reloadAccounts(repo, msg, accounts, plans, online)
        busy.value = false
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm),
    ) {
        item {
            // New clears original to mark a creation and opens a blank spec on the first plan
            // read. If no plan has been read, the plan is left empty.
            JpScreenHeader(
                Strings.tr("Comptes nommés", "Named accounts"),
                subtitle = Strings.tr("Personnel, partenaires, clients fidèles et invités.", "Staff, partners, loyal clients and guests."),
                trailing = {
                    TextButton(onClick = {
                        original.value = null
                        edit.value = AccountSpec(name = "", password = "", plan = plans.value.firstOrNull().orEmpty())
                    }, enabled = !busy.value) { Text(Strings.tr("Nouveau", "New")) }
                },
            )
        }
        if (busy.value) item { LinearProgressIndicator() }
        msg.value?.let { (text, ok) ->
            item { Text(text, color = if (ok) ObteLinColors.success else ObteLinColors.error, style = MaterialTheme.typography.bodySmall) }
        }
        // The form shows while edit holds a spec. Original null means a new account; otherwise it
        // is the account being edited.
        edit.value?.let { spec ->
            item {
                // The form disables its button while the account service refuses the entry.
                val err = runCatching {
                    // Validation runs on every recomposition of this item, against the names of
                    // all listed accounts. Whatever validate throws becomes the error text the
                    // form shows.
                    svc(repo).validate(spec, original.value, accounts.value.map { it.name })
                }.exceptionOrNull()?.message
                JpCard { NamedAccountsScreenContent(spec, err, scope, repo, original, edit, plans, busy, msg, accounts, online).invoke(this) }
            }
        }
        // Checking busy keeps the empty notice hidden during the first read and during any
        // action's reload.
        if (!busy.value && accounts.value.isEmpty()) {
            item { Text(Strings.tr("Aucun compte nommé.", "No named account."), color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        // The key joins id and name, so renaming an account gives its card a new key.
        items(accounts.value, key = { it.id + it.name }) { a ->
            JpCard {
                // The account counts as online when its name is in the set of active hotspot
                // users.
                NamedCardContent(a, a.name in online.value, scope, repo, clip, share, original, edit, busy, msg, accounts, plans, online, confirmDelete)
            }
        }
    }
}
