/*
 * Shows a dialog listing deleted routers that can be brought back, drawn from this phone's bin and
 * then the account backup. A launched effect gathers both sources once, merges them into one list
 * and stores it in `items`, which drives a three-way display: progress while the list is null, a
 * notice when it is empty, or one row per entry. Each row's Restore button first checks the plan
 * limit, then restores in a coroutine. The button also removes the row, sets a status `message`
 * shown under the list and calls `onRestored`.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.data.cloud.CloudSyncService
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RouterModelCatalog
import com.obtelin.ticket.ui.components.JpStageProgress
import com.obtelin.ticket.ui.components.RouterModelImage
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * Récupération de routeurs supprimés. On cherche dans deux
 * endroits : la corbeille de ce téléphone, puis la sauvegarde du compte.
 */
@Composable
fun RouterRecoveryDialog(
    onDismiss: () -> Unit,
    onRestored: () -> Unit,
) {
    val repo: RouterRepository = koinInject()
    val cloud: CloudSyncService = koinInject()
    val session: CloudSession = koinInject()
    // Null means the search has not finished yet, which is distinct from an empty list meaning
    // nothing was found.
    var items by remember { mutableStateOf<List<Recoverable>?>(null) }
    // Holds the last status or error text. Each restore or refusal overwrites it, so only the
    // latest outcome is shown.
    var message by remember { mutableStateOf<String?>(null) }
    // This scope is tied to the dialog's composition, so a restore started here is cancelled if
    // the dialog leaves the screen.
    val scope = rememberCoroutineScope()

    // The Unit key runs the search once per time the dialog enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // Ids of routers already present. These keep backup entries that still exist from being
        // offered again.
        val activeIds = repo.listRouters().map { it.id }.toSet()
        val fromBin = repo.deletedRouters().map {
            Recoverable(it.config, it.settings, Strings.tr("Supprimé de ce téléphone", "Deleted from this phone"))
        }
        // La sauvegarde du compte est interrogée en dernier, et tant pis si le
        // serveur ne répond pas.
        val backup = runCatching { cloud.pull().getOrNull() }.getOrNull()
        // A backup router is kept only if it is neither active nor already in the bin, so the bin
        // copy wins on a duplicate id. Its settings come from `routerSettings` under the same id,
        // or an empty map if that id has none. A missing or failed backup yields an empty list.
        val fromAccount = backup
            ?.routers
            ?.filter { c -> c.id !in activeIds && fromBin.none { it.config.id == c.id } }
            ?.map { Recoverable(it, backup.routerSettings[it.id] ?: emptyMap(),
                Strings.tr("Sauvegarde du compte", "Account backup")) }
            ?: emptyList()
        // Bin entries come first. For example, with active {A}, bin {B} and backup {A, B, C}, the
        // list is B (this phone) then C (account backup).
        items = fromBin + fromAccount
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text(Strings.tr("Fermer", "Close")) } },
        title = { Text(Strings.tr("Récupérer un routeur supprimé", "Recover a deleted router")) },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                val list = items
                when {
                    // The status message is still drawn below the progress indicator, because it
                    // sits outside this `when`.
                    list == null -> JpStageProgress(
                        Strings.tr(
                            "Recherche dans la corbeille et la sauvegarde du compte…",
                            "Searching the bin and account backup…",
                        ),
                        null,
                    )
                    list.isEmpty() -> Text(
                        Strings.tr(
                            "Aucun routeur à restaurer : rien n'a été supprimé récemment sur ce compte.",
                            "No router to restore: nothing was deleted recently on this account.",
                        ),
                    )
                    else -> list.forEach { item ->
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .clip(RoundedCornerShape(14.dp))
                                .background(ObteLinColors.surfaceElevated)
                                .padding(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // A fixed 44 dp box around a 40 dp image keeps every row's text column
                            // aligned whatever the image's own shape.
                            Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) {
                                RouterModelImage(item.config.boardName, size = 40.dp)
                            }
                            // Weight 1 lets the text take the width left over after the image and
                            // the button.
                            Column(modifier = Modifier.weight(1f)) {
                                Text(item.config.displayLabel(), fontWeight = FontWeight.SemiBold)
                                Text(
                                    listOf(RouterModelCatalog.describe(item.config.boardName).commercialName, item.source)
                                        .joinToString(" · "),
                                    color = ObteLinColors.textMuted,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                            // The limit is checked against the current router count when tapped,
                            // before any coroutine starts. A refusal only sets the message and
                            // leaves the list unchanged.
                            OutlinedButton(onClick = {
                                if (!session.canAddRouter(repo.listRouters().size)) {
                                    message = Strings.tr(
                                        "Limite de routeurs de votre abonnement atteinte.",
                                        "Your plan's router limit is reached.",
                                    )
                                    return@OutlinedButton
                                }
                                scope.launch {
                                    // The returned flag picks which message follows. True means
                                    // the router reached the account, false means it was restored
                                    // only on this phone.
                                    val remote = repo.restoreRouter(item.config, item.settings)
                                    // Every entry with the restored id is removed. If this empties
                                    // the list, the empty-state text appears.
                                    items = items?.filterNot { it.config.id == item.config.id }
                                    message = if (remote) {
                                        Strings.tr(
                                            "« ${item.config.displayLabel()} » est restauré dans votre compte. " +
                                                "Si l'accès distant ne répond pas, utilisez « Réparer ».",
                                            "“${item.config.displayLabel()}” restored to your account. If remote " +
                                                "access does not answer, use “Repair”.",
                                        )
                                    } else {
                                        Strings.tr(
                                            "« ${item.config.displayLabel()} » est restauré sur ce téléphone. " +
                                                "Connectez-vous au serveur puis utilisez « Réparer » pour l'accès distant.",
                                            "“${item.config.displayLabel()}” restored on this phone. Sign in, then " +
                                                "use “Repair” for remote access.",
                                        )
                                    }
                                    // Called after the list and message are updated, and only from
                                    // a restore that got past the limit check.
                                    onRestored()
                                }
                            }) { Text(Strings.tr("Restaurer", "Restore")) }
                        }
                    }
                }
                // Drawn after the `when`, so a refusal or success note stays visible in every list
                // state.
                message?.let { Text(it, color = ObteLinColors.amber, style = MaterialTheme.typography.bodySmall) }
            }
        },
    )
}
