/*
 * Renders one row of a lazy list: the entry at the given index appears as its label followed by an
 * "Unblock" button. The scope, service, stack and five shared mutable states are never read here.
 * They are passed unchanged into the click handler that is built for that row's key.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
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
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.data.wifi.WifiService
import kotlinx.coroutines.CoroutineScope

/**
 * Used as a lazy-list item lambda that receives the row index. The index must lie within items, or
 * the lookup below throws.
 */
class WifiHubScreenItemContent(
    private val items: List<Pair<String, String>>,
    private val scope: CoroutineScope,
    private val wifi: WifiService,
    private val stack: WifiService.Stack?,
    private val loading: MutableState<*>,
    private val stackState: MutableState<*>,
    private val radios: MutableState<*>,
    private val clients: MutableState<*>,
    private val blocked: MutableState<*>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
      itemScope: LazyItemScope,
      index: Int
    ) {
        // The first value of the pair is the key given to the click handler and used to key the
        // remembered handler. The second value is the text shown.
        val (key, label) = this.items[index]
        // The row is clipped to 14dp corners before the surface colour is painted, so the colour
        // follows the rounding. The 12dp padding comes after the background, so it sits inside the
        // coloured area.
        Row((Modifier.fillMaxWidth()).clip(RoundedCornerShape(14.dp)).background(MaterialTheme.colorScheme.surface).padding(12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // A weight of 1 gives the label all the width the button leaves free, which pushes the
            // button to the row's end.
            Text(label, Modifier.weight(1f))
            // Click handler is kept across recompositions until scope, service, stack or key change
            val onClick = remember(this@WifiHubScreenItemContent.scope, this@WifiHubScreenItemContent.wifi, this@WifiHubScreenItemContent.stack, key) {
                // The five state holders are not among the remember keys, so the handler keeps the
                // ones it was created with.
                WifiHubScreenItemClick(this@WifiHubScreenItemContent.scope, this@WifiHubScreenItemContent.wifi, this@WifiHubScreenItemContent.stack, key, this@WifiHubScreenItemContent.loading, this@WifiHubScreenItemContent.stackState, this@WifiHubScreenItemContent.radios, this@WifiHubScreenItemContent.clients, this@WifiHubScreenItemContent.blocked)
            }
            TextButton(onClick = onClick, content = { Text("Unblock") })
        }
    }
}
