/*
 * Renders the User Manager status banner: a small dot and card border tinted success or amber, a
 * title chosen from the status, and a detail line. The class holds one status snapshot together
 * with the screen's mutable states and coroutine scope. The item reads only the status. Every
 * other state is passed unchanged to setUpEverything when the setup button is tapped, and that
 * button exists only for a V7 router that is not fully ready.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.data.usermanager.UserManagerService
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Apart from status, scope and service, the mutable states are never read or written here; they
 * are only forwarded as arguments to setUpEverything.
 */
internal class UserManagerItem(
    private val status: UserManagerService.Status,
    private val scope: CoroutineScope,
    private val service: UserManagerService,
    private val message: MutableState<Pair<Boolean, String>?>,
    private val loading: MutableState<Boolean>,
    private val statusState: MutableState<UserManagerService.Status?>,
    private val users: MutableState<List<Map<String, String>>>,
    private val profiles: MutableState<List<Map<String, String>>>,
    private val sessions: MutableState<List<Map<String, String>>>,
    private val limits: MutableState<List<Map<String, String>>>,
    private val profLimits: MutableState<List<Map<String, String>>>,
    private val userProfiles: MutableState<List<Map<String, String>>>
) {

    @Composable
    fun LazyItemScope.lazyitem() { // Bannière de statut + initialisation en un tap.
        // Ready needs all three conditions at once. For example, V7 with the service enabled but
        // the hotspot not linked gives false, so the card turns amber, shows "needs setup" and
        // offers the button.
        val ok = status.flavor != UserManagerService.Flavor.NONE && status.enabled && status.hotspotLinked
        val colors = ObteLinColors
        // The border uses the dot's colour at 45% alpha, so the dot and the border always agree on
        // the state.
        JpCard(border = androidx.compose.foundation.BorderStroke(1.dp, (if (ok) colors.success else colors.amber).copy(alpha = 0.45f))) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(12.dp)
                        .clip(CircleShape)
                        .background(if (ok) colors.success else colors.amber)
                )
                // Weight 1f lets the text column take the row width left after the 12dp dot.
                Column(Modifier.weight(1f).padding(start = 12.dp)) {
                    // The NONE check must come first. When the flavor is NONE, ok is already
                    // false, so otherwise the else branch would report "needs setup" for a router
                    // that has no User Manager at all.
                    val title = when {
                        status.flavor == UserManagerService.Flavor.NONE -> Strings.tr("User Manager non installé", "User Manager not installed")
                        ok -> Strings.tr("User Manager actif et relié au hotspot", "User Manager active and linked")
                        else -> Strings.tr("User Manager à mettre en marche", "User Manager needs setup")
                    }
                    Text(title, fontWeight = FontWeight.Bold)
                    // A non-blank detail from the status wins. Otherwise a summary is built, such
                    // as "RouterOS 7 · enabled · hotspot not linked".
                    val detail = status.detail.ifBlank {
                        // Any flavor other than V7, NONE included, is labelled RouterOS 6.
                        val flavorTitle = if (status.flavor == UserManagerService.Flavor.V7) "RouterOS 7" else "RouterOS 6 (v5)"
                        val enabledState = if (status.enabled) Strings.tr("activé", "enabled") else Strings.tr("désactivé", "disabled")
                        val hotspotState = if (status.hotspotLinked) Strings.tr("hotspot relié", "hotspot linked") else Strings.tr("hotspot non relié", "hotspot not linked")
                        "$flavorTitle · $enabledState · $hotspotState"
                    }
                    Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
            // Other flavors that are not ready get no button; they only see the amber banner.
            if (status.flavor == UserManagerService.Flavor.V7 && !ok) {
                JpPrimaryButton(
                    label = Strings.tr("Tout mettre en marche", "Set everything up"),
                    onClick = { scope.launch { linkAndReload(service, message, loading, statusState, users, profiles, sessions, limits, profLimits, userProfiles) } }
                )
            }
        }
    }
}
