/*
 * Renders one row of the roaming list as a callable object that a lazy list calls with an index
 * into the captured router list. Each call reads the router at that index and draws a status dot,
 * the router name, a status line and a switch bound to the router's roaming flag. Switch toggles
 * go to a RoamingSwitchHandler. Every row shares the same MutableState holders for the busy
 * router, message, loading, routers, vouchers and sessions, so a single busy value disables all
 * switches at once.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.data.cloud.ActiveSession
import com.obtelin.ticket.data.cloud.RemoteVoucher
import com.obtelin.ticket.data.cloud.RoamingRouter
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors

import kotlinx.coroutines.CoroutineScope

/** Contenuto di ogni riga di `items(items)` in [RoamingScreen]: stato, nome e switch del roaming. */
class RoamingItemContent(
    private val items: List<RoamingRouter>,
    private val coroutineScope: CoroutineScope,
    private val repo: RouterRepository,
    private val busyRouter: MutableState<String?>,
    private val message: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val routers: MutableState<List<RoamingRouter>>,
    private val vouchers: MutableState<List<RemoteVoucher>>,
    private val sessions: MutableState<List<ActiveSession>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items; an out-of-range index throws IndexOutOfBoundsException.
        val router = items[index]
        val roaming = router.roaming
        Row(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                .background(MaterialTheme.colorScheme.surface).padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The dot color depends only on roaming, not on online, so an offline router whose
            // roaming is still true shows the success color next to the remote-access-off text.
            Box(
                modifier = Modifier.size(10.dp).clip(CircleShape)
                    .background(if (roaming) ObteLinColors.success else MaterialTheme.colorScheme.outline)
            )
            Column(
                modifier = Modifier.weight(1f).padding(start = 12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(router.name, fontWeight = FontWeight.SemiBold)
                Text(
                    when {
                        // Offline is checked first. online=false gives the remote access text
                        // whatever roaming is; online=true with roaming=true gives roaming on;
                        // otherwise the text is roaming off.
                        !router.online -> Strings.tr("accès distant inactif", "remote access off")
                        roaming -> Strings.tr("roaming actif", "roaming on")
                        else -> Strings.tr("roaming inactif", "roaming off")
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Lo switch resta disattivato se il router è offline o se un altro router è in aggiornamento.
            val enabled = router.online && busyRouter.value == null
            // The keys are router, scope and repo, so a new router object, such as one with
            // changed roaming, builds a fresh handler. The MutableState holders are not keys, so
            // the handler keeps the ones it got in its first composition.
            val handler = remember(router, coroutineScope, repo) {
                RoamingSwitchHandler(
                    router,
                    coroutineScope,
                    busyRouter,
                    repo,
                    message,
                    loading,
                    routers,
                    vouchers,
                    sessions
                )
            }
            // The switch passes the requested checked value to the handler. checked stays tied to
            // router.roaming, so the switch changes only when items holds a router with a
            // different roaming value.
            Switch(
                checked = roaming,
                onCheckedChange = handler,
                enabled = enabled
            )
        }
    }
}
