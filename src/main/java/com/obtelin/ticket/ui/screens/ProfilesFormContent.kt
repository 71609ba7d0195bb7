/*
 * Renders the add/edit form for a hotspot user profile inside a column. Every field value lives in
 * a MutableState owned by the caller, so the parent screen and the save, clear and reload helpers
 * all read and write the same state. The edit id sets the mode: blank means adding, and anything
 * else means editing. Saving launches a coroutine on the given scope and runs the block built by
 * saveProfileBlock, passing it the same states so it can update the message, profiles, error and
 * counts.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.HotspotUserProfile
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Contenu de la carte d'ajout / d'édition d'un profil utilisateur hotspot. */
@Composable
internal fun ColumnScope.ProfilesFormContent(
    routerOnline: Boolean,
    editId: MutableState<String>,
    name: MutableState<String>,
    rate: MutableState<String>,
    shared: MutableState<String>,
    session: MutableState<String>,
    scope: CoroutineScope,
    repo: RouterRepository,
    message: MutableState<String?>,
    profiles: MutableState<List<HotspotUserProfile>>,
    error: MutableState<String?>,
    counts: MutableState<Map<String, Int>>,
) {
    // A blank edit id means no existing profile is loaded into the form, so the header reads as
    // adding; any non-blank id switches it to editing.
    JpSectionHeader(if (editId.readEditId().isBlank()) Strings.addProfile else Strings.editProfile)
    // When the router is offline the fields stay editable, but this hint is shown and the save
    // button below is disabled.
    if (!routerOnline) {
        Text(Strings.readOnlyHint, color = ObteLinColors.textMuted, style = MaterialTheme.typography.bodySmall)
    }
    OutlinedTextField(
        value = name.readName(),
        onValueChange = { name.writeName(it) },
        label = ProfilesScreenLabels.nameLabel,
        shape = MaterialTheme.shapes.medium,
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    OutlinedTextField(
        value = rate.readRate(),
        onValueChange = { rate.writeRate(it) },
        label = ProfilesScreenLabels.rateLabel,
        shape = MaterialTheme.shapes.medium,
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    // Only digit characters are kept, so typing "3a" stores "3" and pasting "-2" stores "2"; the
    // result can be empty.
    OutlinedTextField(
        value = shared.readShared(),
        onValueChange = { v -> shared.writeShared(v.filter { it.isDigit() }) },
        label = ProfilesScreenLabels.sharedLabel,
        shape = MaterialTheme.shapes.medium,
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    OutlinedTextField(
        value = session.readSession(),
        onValueChange = { session.writeSession(it) },
        label = ProfilesScreenLabels.sessionLabel,
        shape = MaterialTheme.shapes.medium,
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    Text(
        "Le quota de données se règle dans les forfaits ou à la génération des tickets.",
        style = MaterialTheme.typography.bodySmall,
    )
    Row(
        Modifier.fillMaxWidth().padding(top = ObteLinSpacing.sm),
        horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // The click lambda is rebuilt only when scope or repo changes; it reads the name state at
        // click time, so it sees the current text rather than the text captured at composition.
        JpPrimaryButton(
            text = Strings.save,
            modifier = Modifier.weight(1f),
            enabled = routerOnline,
            loading = false,
            onClick = remember(scope, repo) {
                {
                    // A blank name makes the click do nothing; otherwise saveProfileBlock returns
                    // a block that is invoked right away inside the new coroutine.
                    if (name.readName().isNotBlank()) scope.launch {
                        saveProfileBlock(repo, editId, name, rate, shared, session, message, scope, profiles, error, counts)()
                    }
                }
            },
        )
        // With weight 1 each, the save and clear buttons split the row equally in edit mode, while
        // save alone fills the row in add mode.
        if (editId.readEditId().isNotBlank()) {
            OutlinedButton(
                onClick = remember {
                    { clearForm(editId, name, rate, shared, session) }
                },
                shape = MaterialTheme.shapes.medium,
                modifier = Modifier.weight(1f),
            ) { Text(ProfilesScreenLabels.clearFormLabel) }
        }
    }
}
