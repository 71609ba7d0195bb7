/*
 * Renders one profile row of the User Manager: its name, a stats line, one line per limitation
 * attached to the profile, and an action button. The number of accounts is computed from the
 * shared userProfiles cache on every recomposition. The button's click callback is an
 * UserManagerActionHandler, which receives the profile map and all the shared state holders.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.obtelin.ticket.data.usermanager.UserManagerService
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import kotlinx.coroutines.CoroutineScope

internal class UserManagerProfileCardContent(
    private val p: Map<String, String>,
    private val scope: CoroutineScope,
    private val service: UserManagerService,
    private val flavor: UserManagerService.Flavor,
    private val name: String,
    private val lim: List<Map<String, String>>,
    private val userProfiles: MutableState<List<Map<String, String>>>,
    private val message: MutableState<Pair<Boolean, String>?>,
    private val loading: MutableState<Boolean>,
    private val status: MutableState<UserManagerService.Status?>,
    private val users: MutableState<List<Map<String, String>>>,
    private val profiles: MutableState<List<Map<String, String>>>,
    private val sessions: MutableState<List<Map<String, String>>>,
    private val limits: MutableState<List<Map<String, String>>>,
    private val profLimits: MutableState<List<Map<String, String>>>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
                Text(name,
                    fontWeight = FontWeight.Bold)
                // Stats : validité + prix + nb comptes rattachés à ce profil.
                val cached = userProfiles.value
                // Counts cached user entries whose "profile" equals this card's name. For example,
                // with three cached users of which two have profile == name, the line ends with "2
                // account(s)". Because this reads userProfiles.value, the count follows changes to
                // that state.
                val accountsCount = cached.count { it["profile"] == name }
                // listOfNotNull drops a missing validity or price, and a price of "0" is dropped
                // too, while the account count is always present. For example, validity "30d",
                // price "0" and 2 accounts give "validity 30d · 2 account(s)" in English.
                val parts = listOfNotNull(
                    p["validity"]?.let { Strings.tr("validité $it", "validity $it") },
                    p["price"]?.takeIf { it != "0" }?.let { Strings.tr("prix $it", "price $it") },
                    Strings.tr("$accountsCount compte(s)", "$accountsCount account(s)")
                )
                Text(parts.joinToString(" · "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
                // Limites rate/uptime/transfer du profil, une ligne par limitation.
                lim.forEach { l ->
                    val ratePart = listOfNotNull(
                        l["rate-limit-rx"]?.takeUnless { it.isBlank() || it == "0" }?.let { "↓ $it" },
                        l["rate-limit-tx"]?.takeUnless { it.isBlank() || it == "0" }?.let { "↑ $it" },
                        l["uptime-limit"]?.takeUnless { it.isBlank() || it == "0s" }?.let { "⏱ $it" },
                        l["transfer-limit"]?.takeUnless { it.isBlank() || it == "0" }?.let { "⇅ $it" }
                    ).joinToString("  ")
                    Text(ratePart,
                        color = ObteLinColors.cyan,
                        style = MaterialTheme.typography.bodySmall)
                }
            }
            // The handler is rebuilt only when p, scope, service or flavor changes. The state
            // holders are not keys, so passing new holder instances alone keeps the old handler.
            val onClick = remember(p, scope, service, flavor) {
                LaunchDeleteProfile(p, scope, service, flavor, message, loading, status, users, profiles, sessions, limits, profLimits, userProfiles)
            }
            TextButton(onClick = onClick) { userManagerButtonLabel() }
        }
    }
}
