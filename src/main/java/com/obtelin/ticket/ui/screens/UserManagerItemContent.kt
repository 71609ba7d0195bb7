/*
 * Shows a card holding a creation label and a full-width linear progress bar filled to the
 * progress value fixed at construction.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.i18n.Strings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Switch
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.data.usermanager.UserManagerService
import com.obtelin.ticket.ui.theme.ObteLinColors
import kotlinx.coroutines.CoroutineScope

/** Creation progress indicator (item of the LazyColumn). */
internal class UserManagerItemContent(private val progress: Float) {
    @Composable
    fun LazyItemScope.Content() {
        // Label and bar sit together inside the shared card wrapper.
        JpCard {
            Text(Strings.tr("Création des comptes…", "Creating…"))
            // The lambda is read when the bar draws, but progress is a constructor value, so each
            // new value needs a new instance.
            LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
        }
    }
}

/*
 * Draws one user row with a status dot, the name and a summary line, an enable switch and a text
 * button. The row reads its user from items by index and looks the name up in sessions to light
 * the dot. The switch and the button get handlers built from the shared scope, service, flavor and
 * the same MutableState holders. This lets an action on one row update state that the whole screen
 * reads. (Merged from UserManagerItemContent.2.kt: the row is UserManagerUserItemContent, as the
 * progress card above holds the name UserManagerItemContent.)
 */

/**
 * Holds the item list and every screen state holder, so invoke only needs the lazy item scope and
 * an index.
 */
internal class UserManagerUserItemContent(
    private val items: List<Any?>,
    private val sessions: MutableState<List<Map<String, String>>>,
    private val scope: CoroutineScope,
    private val service: UserManagerService,
    private val flavor: UserManagerService.Flavor,
    private val userProfiles: MutableState<List<Map<String, String>>>,
    private val users: MutableState<List<Map<String, String>>>,
    private val message: MutableState<Pair<Boolean, String>?>,
    private val loading: MutableState<Boolean>,
    private val status: MutableState<UserManagerService.Status?>,
    private val profiles: MutableState<List<Map<String, String>>>,
    private val limits: MutableState<List<Map<String, String>>>,
    private val profLimits: MutableState<List<Map<String, String>>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each item must be a string map; any other element fails this cast when its row is drawn.
        val user = items[index] as Map<String, String>
        // A user without an .id gets an empty id, which is still used as the handler cache key
        // below.
        val id = user[".id"] ?: ""
        val name: String = user.let {
            uname(it)
        }
        // A user counts as online when one of its sessions is active.
        val online: Boolean = sessions.value.any { it["user"] == name && it["active"] == "true" }
        androidx.compose.foundation.layout.Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(androidx.compose.foundation.shape.RoundedCornerShape(14.dp))
                .background(MaterialTheme.colorScheme.surface)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .clip(CircleShape)
                    .background(
                        if (online) ObteLinColors.success else MaterialTheme.colorScheme.outline
                    )
            )
            // weight(1f) gives this column the width left after the dot, switch and button, so
            // long names are cut with an ellipsis instead of pushing the controls out.
            Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
                Text(name, fontWeight = FontWeight.SemiBold, maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
                // Blank parts are dropped before joining, so with a blank profileOf result,
                // shared-users 2 and no comment the line reads "2 device(s)", and if every part is
                // blank it shows the no-profile text.
                val parts = listOf(
                    profileOf(userProfiles, users, name),
                    user["shared-users"]?.let { Strings.tr("$it appareil(s)", "$it device(s)") } ?: "",
                    user["comment"] ?: "",
                ).filter { it.isNotBlank() }
                Text(
                    parts.joinToString(" · ").ifBlank { Strings.tr("sans profil", "no profile") },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The switch is checked unless disabled is exactly "true", so a missing key or any
            // other value shows the user as enabled.
            Switch(
                user["disabled"] != "true",
                onCheckedChange = remember(this@UserManagerUserItemContent.scope, service, flavor, id) {
                    toggleHandler(this@UserManagerUserItemContent.scope, service, flavor, id, message, loading,
                        status, users, profiles, sessions, limits, profLimits, userProfiles)
                }
            )
            // The click handler is cached the same way, so each user id keeps one handler across
            // recompositions.
            TextButton(remember(this@UserManagerUserItemContent.scope, service, flavor, id) {
                clickHandler(this@UserManagerUserItemContent.scope, service, flavor, id, message, loading,
                    status, users, profiles, sessions, limits, profLimits, userProfiles)
            }) { buttonLabel() }
        }
    }
}
