/*
 * Renders the buttons that edit, activate, acquire, suspend or re-enable, share and delete one
 * named account, driven by MutableState holders passed in by the caller. Edit only writes to the
 * original and edit state. Each repository-backed action passes a block calling svc(repository) to
 * act, together with busy, msg, accounts, plans and online. Delete works in two steps through
 * confirmDelete, which holds the id of at most one account awaiting confirmation.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.obtelin.ticket.data.accounts.AccountSpec
import com.obtelin.ticket.data.accounts.LearnedAction
import com.obtelin.ticket.data.accounts.NamedAccount
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.platform.ShareHelper
import com.obtelin.ticket.ui.i18n.Strings
import kotlinx.coroutines.CoroutineScope

// Row of action buttons for one named account; delete asks for a second click to confirm.
internal class NamedAccountActions(
    private val account: NamedAccount,
    private val scope: CoroutineScope,
    private val repository: RouterRepository,
    private val manager: ClipboardManager,
    private val helper: ShareHelper,
    private val original: MutableState<NamedAccount?>,
    private val edit: MutableState<AccountSpec?>,
    private val busy: MutableState<Boolean>,
    private val msg: MutableState<Pair<String, Boolean>?>,
    private val accounts: MutableState<List<NamedAccount>>,
    private val plans: MutableState<List<String>>,
    private val online: MutableState<Set<String>>,
    private val confirmDelete: MutableState<String?>,
) {
    /**
     * Every button is disabled while busy is true, except Share and Confirm, which stay clickable.
     */
    @Composable
    operator fun invoke(flowRowScope: FlowRowScope) {
        // Stores the account itself alongside its spec, so the untouched account is kept next to
        // the spec being edited.
        OutlinedButton(onClick = {
            original.value = account
            edit.value = account.spec
        }, enabled = !busy.value) { Text(Strings.tr("Modifier", "Edit")) }
        OutlinedButton(onClick = { act(scope, busy, msg, repository, accounts, plans, online) { svc(repository).toggleActive(account) } }, enabled = !busy.value) { Text(Strings.tr("Activer", "Activate")) }
        // Shown only when learned is not empty, so an account with no learned entries has no
        // Acquire button.
        if (account.learned.isNotEmpty()) OutlinedButton(onClick = { act(scope, busy, msg, repository, accounts, plans, online) { svc(repository).learnedAction(account, LearnedAction.LOCK) } }, enabled = !busy.value) { Text(Strings.tr("Acquérir", "Acquire")) }
        // Sends the opposite of the current disabled flag, and the label reads the same flag: a
        // disabled account shows Enable and an active one shows Suspend.
        OutlinedButton(onClick = { act(scope, busy, msg, repository, accounts, plans, online) { svc(repository).setDisabled(account, !account.disabled) } }, enabled = !busy.value) { Text(if (account.disabled) Strings.tr("Réactiver", "Enable") else Strings.tr("Suspendre", "Suspend")) }
        // The text is copied to the clipboard first, and runCatching swallows any share failure,
        // so the copy still stands.
        OutlinedButton(onClick = {
            val body = "Accès Wi-Fi\nIdentifiant : ${account.name}\nMot de passe : ${account.password}"
            manager.setText(AnnotatedString(body))
            runCatching { helper.shareText(body, "Accès Wi-Fi") }
        }) { Text(Strings.tr("Partager", "Share")) }
        // Since confirmDelete holds a single id, clicking Delete on another account moves the
        // pending confirmation there, and Confirm clears it before the delete runs.
        if (confirmDelete.value == account.id) TextButton(onClick = {
            confirmDelete.value = null; act(scope, busy, msg, repository, accounts, plans, online) { svc(repository).delete(account) }
        }) { Text(Strings.tr("Confirmer", "Confirm")) } else TextButton(onClick = { confirmDelete.value = account.id }, enabled = !busy.value) { Text(Strings.tr("Supprimer", "Delete")) }
    }
}
