/*
 * Adapts a per-session key function into a function that takes a list index.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.cloud.RoamingSession

internal class RoamingItemKey(
    private val key: (Any?) -> Any, private val items: List<RoamingSession>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
