/*
 * Draws one row of a lazy list for a subscriber held as a string map. The list calls invoke with
 * an index, which picks the map from items. The row shows a status dot, the name and a details
 * line. Its trailing Disconnect button runs a SubscriberActionLambda. That handler gets the shared
 * scope, services and every mutable state holder, so it can reach the screen's loading, list and
 * message state.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.background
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
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.data.pppoe.PppoeService
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.theme.ObteLinColors

import kotlinx.coroutines.CoroutineScope

class PppoeSubscriberMapItem(
    val items: List<Map<String, String>>,
    val scope: CoroutineScope,
    val ppp: PppoeService,
    val repo: RouterRepository,
    val loading: MutableState<Boolean>,
    val subs: MutableState<List<PppoeService.Subscriber>>,
    val message: MutableState<Pair<Boolean, String>?>,
    val active: MutableState<List<Map<String, String>>>,
    val profiles: MutableState<List<Map<String, String>>>,
    val servers: MutableState<List<Map<String, String>>>,
    val ifaces: MutableState<List<String>>
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, since an out-of-range index throws here.
        val map = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(MaterialTheme.colorScheme.surface)
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The dot always uses the success colour, whatever the map holds.
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .clip(CircleShape)
                    .background(ObteLinColors.success)
            )
            // Weight 1f gives the text column all leftover width, which keeps the button at the
            // row's end.
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                // A map without "name" shows an empty title rather than failing.
                val name = map["name"] ?: ""
                Text(name, fontWeight = FontWeight.SemiBold)
                // Missing keys are dropped before joining, so an address and uptime with no
                // caller-id give "address · uptime". A map with none of the three gives an empty
                // line.
                val details = listOfNotNull(map["address"], map["uptime"], map["caller-id"]).joinToString(" · ")
                val bodySmall = MaterialTheme.typography.bodySmall
                Text(details, color = MaterialTheme.colorScheme.onSurfaceVariant, style = bodySmall)
            }
            // The click handler is kept across recompositions while its captured inputs stay the same.
            val onClick = remember(scope, ppp, map, repo) {
                // The state holders are not remember keys, so the kept handler goes on using the
                // instances it was built with.
                LaunchKickSubscriber(scope, ppp, map, repo, loading, subs, message, active, profiles, servers, ifaces)
            }
            TextButton(
                onClick,
                content = { Text("Disconnect") }
            )
        }
    }
}
