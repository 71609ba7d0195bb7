/*
 * Shows the assist panel after generation: a heading, the text to hand over, and three actions.
 * Share and copy always use the full `text` parameter. Closing the session runs a block through
 * remoteAssistAct, together with the shared busy, revoke-message, grant and admin-login states.
 * That block removes `pass` through remoteAssistAssist, clears passState and yields a localized
 * confirmation string.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obtelin.ticket.data.assist.AdminLogin
import com.obtelin.ticket.data.assist.AssistGrant
import com.obtelin.ticket.data.assist.AssistPass
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.platform.ShareHelper
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors

import kotlinx.coroutines.CoroutineScope

/** Après génération : texte « à transmettre », partage, copie, fermeture de la session. */
@Composable
internal fun ColumnScope.RemoteAssistActions(
    text: String,
    share: ShareHelper,
    clipboard: ClipboardManager,
    scope: CoroutineScope,
    repository: RouterRepository,
    pass: AssistPass,
    passState: MutableState<AssistPass?>,
    busyState: MutableState<Boolean>,
    revokeMsgState: MutableState<Pair<String, Boolean>?>,
    grantsState: MutableState<List<AssistGrant>>,
    adminLoginsState: MutableState<List<AdminLogin>>
) {
    Text(Strings.tr("À transmettre à la personne qui aide", "Send to the helper"), color = ObteLinColors.success, fontWeight = FontWeight.Bold)
    // Blank lines are dropped only from the on-screen list. Share and copy still send the original
    // text, blank lines included.
    text.lines().filter { it.isNotBlank() }.forEach {
        Text(it, fontFamily = FontFamily.Monospace, fontSize = 12.sp)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The whole text is shared in one piece, with a localized title passed as the second
        // argument.
        Button(onClick = {
            share.shareText(text, Strings.tr("Accès d'assistance", "Assistance access"))
        }) { Text(Strings.tr("Partager", "Share")) }
        // Copies the entire text as a single AnnotatedString, not the filtered display lines.
        OutlinedButton(
            onClick = { clipboard.setText(AnnotatedString(text)) }
        ) { Text(Strings.tr("Copier tout", "Copy all")) }
        TextButton(
            onClick = { remoteAssistAct(scope, busyState, revokeMsgState, repository, grantsState, adminLoginsState) {
                // revoke runs before passState is cleared. If removal throws, the pass stays
                // set.
                remoteAssistAssist(repository).revoke(pass.user)
                passState.value = null
                // This string is the block's last expression, so it becomes the result handed back
                // to remoteAssistAct.
                Strings.tr("Session cuisine fermée — code périmé côté box.", "Kitchen session closed — code expired on the box.")
            } }
        ) { Text(Strings.tr("Fermer la session", "Close the session")) }
    }
}
