/*
 * Renders the remote assist card body as a lambda value typed as a ColumnScope composable
 * extension, so callers must pass its six arguments in this exact positional order. Each open
 * grant gets a row with a presence dot, user and note, role and closing time, and a revoke button.
 * That button hands revokeAssistGrant(g, repo) to remoteAssistAct together with the shared busy, msg,
 * grants and logins states. The list of current logins follows, with assist sessions marked by a
 * distinct icon and colour.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obtelin.ticket.data.assist.AdminLogin
import com.obtelin.ticket.data.assist.AssistGrant
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors

import kotlinx.coroutines.CoroutineScope

/**
 * Contenu de la carte d'assistance distante : liste des accès ouverts (un bouton d'action par
 * accès, désactivé pendant une action en cours via [remoteAssistAct]), puis liste des connectés.
 */
internal val remoteAssistContent: @Composable ColumnScope.(
    MutableState<List<AssistGrant>>,
    CoroutineScope,
    RouterRepository,
    MutableState<Boolean>,
    MutableState<Pair<String, Boolean>?>,
    MutableState<List<AdminLogin>>,
) -> Unit = { grants, scope, repo, busy, msg, logins ->
    Text(Strings.tr("Accès ouverts", "Open accesses"), fontWeight = FontWeight.Bold)
    if (grants.value.isEmpty()) Text(Strings.tr("Aucun : personne d'extérieur ne peut entrer.", "None: nobody from outside can get in."), color = Color.Gray, fontSize = 12.sp)
    grants.value.forEach { g ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The dot uses the success colour only when g.online is above zero: online = 2 gives
            // success, while 0 or a negative count gives gray.
            Box(Modifier.size(10.dp).clip(CircleShape)
                .background(if (g.online > 0) ObteLinColors.success else Color.Gray))
            Spacer(Modifier.width(8.dp))
            // weight(1f) gives the text column all leftover row width, which keeps the revoke
            // button pinned at the row's end.
            Column(Modifier.weight(1f)) {
                // The note is appended after a middle dot only when non-blank: user "u1" with note
                // "" shows "u1", and with note "lab" shows "u1 · lab".
                Text(g.user + (if (g.note.isNotBlank()) " · ${g.note}" else ""), fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                // A null role gives an empty label, so the line then begins with " · ".
                Text("${g.role?.label ?: ""} · " + Strings.tr("se ferme le ${g.closesAt}", "closes ${g.closesAt}"), color = Color.Gray, fontSize = 11.sp)
            }
            // remember is keyed on scope, repo and g, so the click lambda is rebuilt whenever the
            // grant changes and never revokes the id of an earlier grant.
            val remove = remember(scope, repo, g) { { scope.remoteAssistAct(busy, msg, repo, grants, logins) { revokeAssistGrant(g, repo) } } }
            // Reading busy.value here recomposes every row when it flips, so all revoke buttons
            // are disabled together while an action runs.
            TextButton(remove, enabled = !busy.value) { remoteAssistButtonLabel() }
        }
    }
    Text(Strings.tr("Connectés en ce moment", "Connected now"), fontWeight = FontWeight.Bold)
    logins.value.forEach { l ->
        Text("${if (l.assist) "🤝" else "👤"} ${l.name} · ${l.address.ifBlank { "—" }} · ${l.via}",
            color = if (l.assist) ObteLinColors.magenta else Color.Unspecified, fontSize = 12.sp)
    }
}
