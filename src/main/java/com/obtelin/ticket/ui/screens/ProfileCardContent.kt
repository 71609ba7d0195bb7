/*
 * Renders the body of one hotspot user profile card: a header with the profile name and its ticket
 * count, a line listing its limits, and edit and delete buttons. All state comes in as
 * MutableState holders owned by the caller. Reads of them recompose the card, and writes from the
 * buttons change the caller's form and list state directly. Deletion runs as a coroutine on the
 * caller's scope through the router repository, and its button is enabled only while the router is
 * online.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.HotspotUserProfile
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ProfileCardContent(
    private val profile: HotspotUserProfile,
    private val counts: MutableState<Map<String, Int>>,
    private val scope: CoroutineScope,
    private val repo: RouterRepository,
    private val routerOnline: Boolean,
    private val editId: MutableState<String>,
    private val name: MutableState<String>,
    private val rate: MutableState<String>,
    private val shared: MutableState<String>,
    private val session: MutableState<String>,
    private val profiles: MutableState<List<HotspotUserProfile>>,
    private val error: MutableState<String?>,
) {
    /**
     * An extension on ColumnScope, so it can only be called inside a Column, which stacks the
     * header row, the detail line and the action row vertically.
     */
    @Composable
    fun ColumnScope.Content() {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                profile.name,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
            // The count is looked up by profile name, not id, and a profile with no entry shows 0.
            Text(
                "🎫 ${counts.value[profile.name] ?: 0}",
                color = ObteLinColors.magentaBright,
                fontWeight = FontWeight.Bold,
            )
        }
        // Null or blank rate and session values are dropped, and the shared-users part is always
        // present. The parts are joined by three spaces. For example, a 5242880-byte limit divided
        // by 1024*1024 shows as 5 Mo.
        Text(
            listOfNotNull(
                profile.rateLimit?.takeIf { it.isNotBlank() }?.let { "⚡ $it" },
                "👥 ${profile.sharedUsers}",
                profile.sessionTimeout?.takeIf { it.isNotBlank() }?.let { "⏱ $it" },
                profile.dataLimitBytes?.let { "📦 ${it / (1024 * 1024)} Mo" },
            ).joinToString("   "),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Row(
            Modifier.padding(top = ObteLinSpacing.xs),
            horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // Copies the profile's id and fields into the caller's form states, so whatever reads
            // them sees this profile loaded.
            OutlinedButton(
                onClick = {
                    editId.value = profile.id
                    name.value = profile.name
                    rate.value = profile.rateLimit
                    shared.value = profile.sharedUsers
                    session.value = profile.sessionTimeout
                },
                shape = MaterialTheme.shapes.medium,
            ) {
                editButtonLabel()
            }
            OutlinedButton(
                onClick = {
                    scope.launch {
                        // Runs off the click handler in the caller's scope and passes on that same
                        // scope, along with the list, error and count states.
                        handleProfileAction(repo, profile, scope, profiles, error, counts)
                    }
                },
                enabled = routerOnline,
                shape = MaterialTheme.shapes.medium,
            ) {
                deleteButtonLabel()
            }
        }
    }
}
