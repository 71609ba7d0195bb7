/*
 * Renders the body of the remote-assist card inside a caller's Column: a selectable list of every
 * AssistRole, a scrollable row of duration chips, a one-line note field and a create button. It
 * keeps no state of its own. Role, minutes and note arrive as values with change callbacks. The
 * caller owns busy, pass, msg, grants and admins and passes them to act along with the scope and
 * repository. Pressing the button runs RemoteAssist.open with the current choices, stores the new pass
 * and yields its message as the result of the act block.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obtelin.ticket.data.assist.AdminLogin
import com.obtelin.ticket.data.assist.AssistGrant
import com.obtelin.ticket.data.assist.AssistPass
import com.obtelin.ticket.data.assist.AssistRole
import com.obtelin.ticket.data.assist.RemoteAssist
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors

import kotlinx.coroutines.CoroutineScope

/**
 * Contenu de la carte d'acces a distance (role, duree, note, bouton).
 */
@Composable
internal fun ColumnScope.RemoteAssistCardContent(
    scope: CoroutineScope,
    repository: RouterRepository,
    role: AssistRole,
    onRole: (AssistRole) -> Unit,
    minutes: Int,
    onMinutes: (Int) -> Unit,
    note: String,
    onNote: (String) -> Unit,
    busy: MutableState<Boolean>,
    pass: MutableState<AssistPass?>,
    msg: MutableState<Pair<String, Boolean>?>,
    grants: MutableState<List<AssistGrant>>,
    admins: MutableState<List<AdminLogin>>,
) {
    Text(
        Strings.tr("Rôle de la personne", "Their role"),
        fontWeight = FontWeight.Bold,
    )
    // A role row gets a translucent magenta background and a filled bullet when it equals the
    // current role. Tapping any row, even the one already selected, calls onRole.
    AssistRole.entries.forEach { r ->
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(if (role == r) ObteLinColors.magenta.copy(alpha = 0.15f) else Color.Transparent)
                .clickable { onRole(r) }
                .padding(10.dp),
        ) {
            Text(
                (if (role == r) "● " else "○ ") + r.label,
                fontWeight = FontWeight.SemiBold,
            )
            Text(r.description, fontSize = 12.sp, color = Color.Gray)
        }
    }
    // horizontalScroll keeps every duration chip reachable when the chips are wider than the card.
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each DURATIONS entry is split into minutes and label. A chip shows as selected only when
        // its minutes equal the current value, so a minutes value that matches no entry leaves
        // every chip unselected.
        RemoteAssist.DURATIONS.forEach { (m, label) ->
            FilterChip(
                selected = minutes == m,
                onClick = { onMinutes(m) },
                label = { Text(label) },
                colors = FilterChipDefaults.filterChipColors(selectedContainerColor = ObteLinColors.cyan.copy(alpha = 0.3f)),
            )
        }
    }
    OutlinedTextField(
        value = note,
        onValueChange = { onNote(it.take(40)) },
        label = { Text(Strings.tr("Note (pourquoi)", "Note (why)")) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    // While busy is true, the label becomes an ellipsis and the button is disabled, which blocks a
    // second request until busy is cleared.
    JpPrimaryButton(
        text = if (busy.value) "…" else Strings.tr("Créer l'accès temporaire", "Create temporary access"),
        enabled = !busy.value,
        onClick = {
            remoteAssistAct(scope, busy, msg, repository, grants, admins) {
                // The note is trimmed only when it is sent, so the field itself keeps any
                // whitespace. The pass is stored before its message is returned.
                remoteAssistAssist(repository).open(role, minutes, note.trim())
                    .also { pass.value = it }.message
            }
        },
    )
}
