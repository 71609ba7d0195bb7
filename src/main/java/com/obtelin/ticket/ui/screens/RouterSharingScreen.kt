/*
 * Lets the user move routers between accounts and manage who can reach them, in a three-tab
 * screen. RouterSharingScreen owns the shared state: the loaded transfers, the router list, a busy
 * label and a result message. Every tab sends its actions back through the local run helper, which
 * calls the repository, reports the outcome and bumps a revision counter. Bumping that counter
 * reloads both the transfer lists and the router list. The tabs only render data and raise
 * callbacks; only AccessTab also calls the repository itself, to read the shares of the selected
 * router.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.data.cloud.VpsShare
import com.obtelin.ticket.data.cloud.VpsTransfers
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RouterModelCatalog
import com.obtelin.ticket.ui.components.JpActionCard
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpEmptyState
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.components.JpStageProgress
import com.obtelin.ticket.ui.components.JpTone
import com.obtelin.ticket.ui.components.RouterModelImage
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * "Transférer et partager": three tabs.
 *  - Received: transfers offered to this account, plus this account's own pending offers.
 *  - Give away: offers routers to another account, which must accept before they move.
 *  - Share / recover: grants or removes access, or reconnects with the secure user installed by ObteLin.
 */
@Composable
fun RouterSharingScreen() {
    val repository: RouterRepository = koinInject()
    val scope = rememberCoroutineScope()
    // Uses rememberSaveable, so the open tab survives configuration changes; the other state below
    // is plain remember and is rebuilt after such a change.
    var tab by rememberSaveable { mutableStateOf(0) }
    // Stays null until the first routerTransfers call succeeds; ReceivedTab shows a loading stage
    // for as long as it is null.
    var transfers by remember { mutableStateOf<VpsTransfers?>(null) }
    // Holds the label of the action in progress, or null when idle; every tab's enabled flag is
    // derived from busy == null, so one action blocks all the others.
    var busy by remember { mutableStateOf<String?>(null) }
    // Holds the last outcome as a (text, success) pair; success picks both the card title and its
    // Good or Bad tone.
    var message by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    // Acts only as a reload key: each change re-reads the routers on the next line and re-runs the
    // LaunchedEffect that fetches transfers.
    var revision by remember { mutableStateOf(0) }
    val routers = remember(revision) { repository.listRouters() }

    // Shows [label] while [block] runs, then its outcome, and bumps [revision] so lists reload.
    fun run(label: String, block: suspend () -> Result<*>, done: String) {
        scope.launch {
            busy = label
            // Clears the previous outcome, so an old success card is not shown while a new action
            // is running.
            message = null
            val result = block()
            // Clears busy before the message is set, so the tabs are re-enabled as soon as the
            // result card appears.
            busy = null
            message = result.fold(
                onSuccess = { done to true },
                onFailure = { (it.message ?: "Action impossible.") to false },
            )
            // Bumped after both success and failure, so the lists are reloaded even when the
            // action fails partway.
            revision += 1
        }
    }
    // Runs on first composition and again on every revision bump; a failed read keeps the previous
    // transfers and only sets an error message.
    LaunchedEffect(revision) {
        repository.routerTransfers()
            .onSuccess { transfers = it }
            .onFailure { message = (it.message ?: "Erreur") to false }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.md),
    ) {
        JpScreenHeader(
            Strings.tr("Transférer et partager", "Transfer and share"),
            subtitle = Strings.tr(
                "Céder un routeur à un autre compte, donner un accès, récupérer l'accès.",
                "Give a router to another account, grant access, recover access.",
            ),
        )

        // Treats a null transfers value as no incoming offers, so the tab label drops its count
        // while loading.
        val incoming = transfers?.incoming.orEmpty()
        TabRow(selectedTabIndex = tab) {
            Tab(
                selected = tab == 0,
                onClick = { tab = 0 },
                text = {
                    Text(if (incoming.isEmpty()) Strings.tr("Reçus", "Received")
                    else "${Strings.tr("Reçus", "Received")} (${incoming.size})")
                },
            )
            Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text(Strings.tr("Céder", "Give away")) })
            Tab(selected = tab == 2, onClick = { tab = 2 }, text = { Text(Strings.tr("Partager / récupérer", "Share / recover")) })
        }

        // Passes null as the second argument; the other loading stages on this screen do the same.
        busy?.let { JpStageProgress(it, null) }
        // Destructures the pair so the same flag drives both the title and the tone.
        message?.let { (text, ok) ->
            JpActionCard(
                title = Strings.tr(if (ok) "C'est fait" else "Action impossible", if (ok) "Done" else "Failed"),
                detail = text,
                tone = if (ok) JpTone.Good else JpTone.Bad,
                actionLabel = null,
            )
        }

        // Any index other than 0 or 1 falls through to the access tab, so index 2 needs no branch
        // of its own.
        when (tab) {
            0 -> ReceivedTab(
                transfers = transfers,
                enabled = busy == null,
                onAccept = { id -> run(Strings.tr("Acceptation et import du routeur…", "Accepting…"), { repository.acceptTransfer(id) },
                    Strings.tr("Routeur ajouté à votre compte. Ses identifiants ont été récupérés automatiquement.",
                        "Router added to your account.")) },
                onAcceptAll = { run(Strings.tr("Acceptation de tous les routeurs…", "Accepting all…"), { repository.acceptAllTransfers() },
                    Strings.tr("Routeurs ajoutés à votre compte.", "Routers added to your account.")) },
                onDecline = { id -> run(Strings.tr("Refus…", "Declining…"), { repository.declineTransfer(id) },
                    Strings.tr("Transfert refusé.", "Transfer declined.")) },
                onCancel = { id -> run(Strings.tr("Annulation…", "Cancelling…"), { repository.cancelTransfer(id) },
                    Strings.tr("Transfert annulé.", "Transfer cancelled.")) },
            )
            1 -> TransferTab(
                routers = routers,
                enabled = busy == null,
                onTransfer = { ids, email, note ->
                    run(Strings.tr("Envoi de la proposition…", "Sending…"), { repository.proposeTransfer(ids, email, note) },
                        Strings.tr(
                            "Proposition envoyée. Le destinataire doit l'accepter depuis son compte (valable 7 jours). " +
                                "Vous gardez le routeur jusqu'à son acceptation.",
                            "Offer sent. The recipient must accept it (valid 7 days).",
                        ))
                },
            )
            else -> AccessTab(
                list = routers,
                repository = repository,
                enabled = busy == null,
                onGrant = { r, email, role, days ->
                    run(Strings.tr("Partage…", "Sharing…"), { repository.shareRouter(r, email, role, days) }, Strings.tr("Accès donné.", "Access granted."))
                },
                onUnshare = { r, share ->
                    run(Strings.tr("Retrait…", "Removing…"), { repository.unshareRouter(r, share) }, Strings.tr("Accès retiré.", "Access removed."))
                },
                onRecover = { r ->
                    run(Strings.tr("Récupération des identifiants…", "Recovering…"), { repository.recoverRouterAccess(r) },
                        Strings.tr("Accès récupéré : l'application utilise maintenant l'utilisateur sécurisé installé par ObteLin.",
                            "Access recovered."))
                },
            )
        }
    }
}

/**
 * Shows incoming offers with accept and decline buttons, then the user's own pending outgoing
 * offers with cancel buttons. While transfers is still null, only a loading stage is shown and the
 * function returns early, so the outgoing section is hidden too. The outgoing section does not
 * depend on the incoming list, so pending offers still appear when nothing has been received.
 */
@Composable
private fun ReceivedTab(
    transfers: VpsTransfers?,
    enabled: Boolean,
    onAccept: (Int) -> Unit,
    onAcceptAll: () -> Unit,
    onDecline: (Int) -> Unit,
    onCancel: (Int) -> Unit,
) {
    if (transfers == null) {
        JpStageProgress(Strings.tr("Lecture des transferts…", "Loading transfers…"), null)
        return
    }
    if (transfers.incoming.isEmpty()) {
        JpEmptyState(
            title = Strings.tr("Aucun routeur en attente", "No pending router"),
            description = Strings.tr(
                "Quand un compte vous cède un routeur, il apparaît ici pour que vous l'acceptiez.",
                "When an account gives you a router, it appears here.",
            ),
        )
    } else {
        // Accept all only appears when there are at least two offers, since with one the card's
        // own Accept button does the same job.
        if (transfers.incoming.size > 1) {
            JpPrimaryButton(
                Strings.tr("Tout accepter (${transfers.incoming.size})", "Accept all (${transfers.incoming.size})"),
                onClick = onAcceptAll,
                enabled = enabled,
            )
        }
        transfers.incoming.forEach { transfer ->
            JpCard {
                Text(transfer.routerName, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Text(
                    Strings.tr(
                        "Proposé par ${transfer.fromName.ifBlank { transfer.fromEmail }} (${transfer.fromEmail})",
                        "Offered by ${transfer.fromEmail}",
                    ),
                    color = ObteLinColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
                // A blank note is left out entirely rather than shown as empty guillemets.
                if (transfer.note.isNotBlank()) {
                    Text("« ${transfer.note} »", style = MaterialTheme.typography.bodySmall)
                }
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm)) {
                    // Both buttons share weight 1f, so they split the row equally; passing enabled
                    // disables them while any action is busy.
                    JpPrimaryButton(Strings.tr("Accepter", "Accept"), { onAccept(transfer.id) },
                        Modifier.weight(1f), enabled, false)
                    OutlinedButton(
                        onClick = { onDecline(transfer.id) },
                        modifier = Modifier.weight(1f),
                        enabled = enabled,
                        shape = MaterialTheme.shapes.medium,
                    ) { Text(Strings.tr("Refuser", "Decline")) }
                }
            }
        }
    }

    // Only outgoing offers whose status is exactly "pending" can be cancelled; offers with any
    // other status are not listed.
    val pendingOut = transfers.outgoing.filter { it.status == "pending" }
    if (pendingOut.isNotEmpty()) {
        JpCard {
            JpSectionHeader(Strings.tr("Vos propositions en attente", "Your pending offers"))
            pendingOut.forEach { transfer ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(transfer.routerName, fontWeight = FontWeight.SemiBold)
                        Text("→ ${transfer.toEmail}",
                            color = ObteLinColors.textSecondary, style = MaterialTheme.typography.bodySmall)
                    }
                    TextButton(onClick = { onCancel(transfer.id) }, enabled = enabled) {
                        Text(Strings.tr("Annuler", "Cancel"))
                    }
                }
            }
        }
    }
}

/**
 * Collects the routers to give away, the recipient e-mail and an optional note, then asks for
 * confirmation before calling onTransfer. The selection uses plain remember, while the e-mail and
 * note use rememberSaveable, so a configuration change clears the ticked routers but keeps the
 * typed text. None of these fields is reset after sending, so the form still holds the previous
 * values after an offer is sent.
 */
@Composable
private fun TransferTab(
    routers: List<com.obtelin.ticket.domain.model.RouterConfig>,
    enabled: Boolean,
    onTransfer: (List<String>, String, String) -> Unit,
) {
    // Stores router ids as an immutable set and replaces it on each toggle, so Compose sees a new
    // value and recomposes.
    var selected by remember { mutableStateOf(setOf<String>()) }
    var email by rememberSaveable { mutableStateOf("") }
    var note by rememberSaveable { mutableStateOf("") }
    var confirm by remember { mutableStateOf(false) }

    JpCard {
        JpSectionHeader(
            Strings.tr("1. Choisissez les routeurs", "1. Pick routers"),
            supporting = Strings.tr("Un ou plusieurs à la fois.", "One or several at once."),
        )
        routers.forEach { router ->
            val isChecked = router.id in selected
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .clickable { selected = if (isChecked) selected - router.id else selected + router.id }
                    .padding(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(checked = isChecked, onCheckedChange = {
                    selected = if (it) selected + router.id else selected - router.id
                })
                Box(Modifier.size(40.dp), contentAlignment = Alignment.Center) {
                    RouterModelImage(router.boardName, size = 36.dp)
                }
                Column(Modifier.weight(1f).padding(start = 8.dp)) {
                    Text(router.displayLabel(), fontWeight = FontWeight.SemiBold)
                    Text(RouterModelCatalog.describe(router.boardName).commercialName,
                        color = ObteLinColors.textMuted, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }

    JpCard {
        JpSectionHeader(Strings.tr("2. Compte destinataire", "2. Recipient account"))
        OutlinedTextField(
            value = email,
            onValueChange = { email = it.trim() },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(Strings.tr("E-mail du compte ou de l'utilisateur", "Account or user e-mail")) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        OutlinedTextField(
            value = note, onValueChange = { note = it.take(200) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(Strings.tr("Message (optionnel)", "Message (optional)")) },
        )
        Text(
            Strings.tr(
                "Le destinataire accepte depuis son propre compte. Rien n'est réinstallé sur le routeur : " +
                    "accès distant, ports et historique sont conservés. Pensez à changer le mot de passe " +
                    "administrateur du routeur après la cession.",
                "The recipient accepts from their own account. Nothing is reinstalled on the router.",
            ),
            color = ObteLinColors.textSecondary, style = MaterialTheme.typography.bodySmall,
        )
    }

    // The router count in the label updates live, for example "Transférer 2 routeur(s)" when two
    // boxes are ticked.
    JpPrimaryButton(
        label = Strings.tr("Transférer ${selected.size} routeur(s)", "Transfer ${selected.size} router(s)"),
        onClick = { confirm = true },
        enabled = enabled && selected.isNotEmpty() && email.contains('@') && email.contains('.'),
    )

    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            title = { Text(Strings.tr("Céder ${selected.size} routeur(s) ?", "Give ${selected.size} router(s)?")) },
            text = {
                Text(Strings.tr(
                    "Après acceptation par $email, ces routeurs quitteront votre compte. " +
                        "Vous pourrez annuler tant qu'il n'a pas accepté.",
                    "Once $email accepts, these routers leave your account.",
                ))
            },
            confirmButton = {
                TextButton(onClick = { onTransfer(selected.toList(), email, note); confirm = false }) {
                    Text(Strings.tr("Envoyer la proposition", "Send offer"))
                }
            },
            dismissButton = { TextButton(onClick = { confirm = false }) { Text(Strings.tr("Annuler", "Cancel")) } },
        )
    }
}

/**
 * Lets the user pick one router, grant it to another account with a role and an expiry, list and
 * remove existing shares, and trigger access recovery. The selection defaults to the first router,
 * and if no router matches the selected id the tab renders nothing. Shares are fetched here, not
 * by the parent, and are keyed on both the selected router and the enabled flag. An action
 * elsewhere therefore clears the list while it runs and reloads it once busy clears: after a
 * grant, shares goes back to null while busy, stays unfetched, then refreshes when enabled turns
 * true again.
 */
@Composable
private fun AccessTab(
    list: List<com.obtelin.ticket.domain.model.RouterConfig>,
    repository: RouterRepository,
    enabled: Boolean,
    onGrant: (com.obtelin.ticket.domain.model.RouterConfig, String, String, Int) -> Unit,
    onUnshare: (com.obtelin.ticket.domain.model.RouterConfig, VpsShare) -> Unit,
    onRecover: (com.obtelin.ticket.domain.model.RouterConfig) -> Unit,
) {
    // Starts as the first router's id, or as an empty string when the list is empty.
    var selectedId by rememberSaveable { mutableStateOf(list.firstOrNull()?.id.orEmpty()) }
    val router = list.firstOrNull { it.id == selectedId } ?: return
    // Resets to null whenever the router or the enabled flag changes, which shows the loading
    // stage until the effect below fills it in again.
    var shares by remember(selectedId, enabled) { mutableStateOf<List<VpsShare>?>(null) }
    LaunchedEffect(selectedId, enabled) {
        // Only fetches while no action is running; a failed read is shown as an empty list, the
        // same as having no shares.
        if (enabled) shares = repository.routerShares(router).getOrNull() ?: emptyList()
    }
    var email by rememberSaveable { mutableStateOf("") }
    // Holds one of the two literal role values, "operator" or "viewer", and starts on "operator".
    var role by rememberSaveable { mutableStateOf("operator") }
    var days by rememberSaveable { mutableStateOf(0) }

    // Scrolls sideways, so a long list of routers stays on one line of chips.
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs)) {
        list.forEach { candidate ->
            FilterChip(selected = candidate.id == selectedId, onClick = { selectedId = candidate.id },
                label = { Text(candidate.displayLabel()) })
        }
    }

    JpCard {
        JpSectionHeader(Strings.tr("Donner un accès", "Grant access"), supporting = router.displayLabel())
        OutlinedTextField(value = email, onValueChange = { email = it.trim() },
            modifier = Modifier.fillMaxWidth(), singleLine = true,
            label = { Text(Strings.tr("E-mail du co-gestionnaire", "Co-manager e-mail")) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
        Row(horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs)) {
            FilterChip(selected = role == "operator", onClick = { role = "operator" },
                label = { Text(Strings.tr("Opérateur", "Operator")) })
            FilterChip(selected = role == "viewer", onClick = { role = "viewer" },
                label = { Text(Strings.tr("Lecture seule", "Read only")) })
        }
        // Keeps only the digits and falls back to 0: "12a" becomes 12, an empty field becomes 0,
        // and a number too large for an Int also turns into 0.
        OutlinedTextField(value = days.toString(), onValueChange = { days = it.filter(Char::isDigit).toIntOrNull() ?: 0 },
            modifier = Modifier.fillMaxWidth(), singleLine = true,
            label = { Text(Strings.tr("Expire dans X jours (0 = jamais)", "Expires in X days (0 = never)")) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        JpPrimaryButton(Strings.tr("Autoriser", "Allow"),
            onClick = { onGrant(router, email, role, days) },
            enabled = enabled && email.contains('@') && email.contains('.'))
    }

    JpCard {
        JpSectionHeader(Strings.tr("Comptes ayant accès", "Accounts with access"))
        // Three states: null means loading, an empty list means no one else has access, and
        // anything else lists the shares.
        if (shares == null) {
            JpStageProgress(Strings.tr("Lecture…", "Loading…"), null)
        } else if (shares!!.isEmpty()) {
            Text(Strings.tr("Personne d'autre que vous.", "Nobody but you."),
                color = ObteLinColors.textSecondary)
        } else {
            shares!!.forEach { share ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // A blank name falls back to the e-mail as the bold title line.
                        Text(share.name.ifBlank { share.email }, fontWeight = FontWeight.SemiBold)
                        Text(
                            listOfNotNull(
                                share.email,
                                if (share.role == "viewer") "lecture" else "opérateur",
                                share.expiresAt?.take(10)?.let { "jusqu'au $it" },
                            ).joinToString(" · "),
                            color = ObteLinColors.textSecondary, style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    TextButton(onClick = { onUnshare(router, share) }, enabled = enabled) {
                        Text(Strings.tr("Retirer", "Remove"))
                    }
                }
            }
        }
    }

    JpActionCard(
        title = Strings.tr("Récupérer l'accès à « ${router.displayLabel()} »", "Recover access"),
        detail = Strings.tr(
            "Mot de passe perdu, nouveau téléphone ou routeur reçu : l'application se reconnecte " +
                "avec l'utilisateur sécurisé que ObteLin a installé sur le routeur.",
            "Lost password or new phone: reconnect with the secure user ObteLin installed.",
        ),
        tone = JpTone.Info,
        actionLabel = Strings.tr("Récupérer", "Recover"),
        onAction = { if (enabled) onRecover(router) },
    )
    Box(Modifier.fillMaxWidth().background(ObteLinColors.surface.copy(alpha = 0f)))
}
