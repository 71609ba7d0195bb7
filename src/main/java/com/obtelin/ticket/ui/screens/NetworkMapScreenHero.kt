/*
 * Passes a network map and the current rate table to RouterHero as one lazy-list item.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.devices.NetworkMap
import kotlin.Pair

private class NetworkMapScreenHero(private val map: NetworkMap, private val rates: MutableState<Map<String, Pair<Long, Long>>>) {
    @Composable
    operator fun LazyItemScope.invoke() {
                            // Reading rates.value during composition makes this item redraw when a
                            // new rate map is stored.
                            RouterHero(map, rates.value)
                        
    }
}
