/*
 * Adapts an item-based key function to index lookup by applying it to items[index].
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.cloud.RoamingRouter

/** Chiave dell'elemento in posizione `index` di `items(items, key = …)`. */
class RoamingItemKey(
    private val key: (Any) -> Any,
    private val items: List<RoamingRouter>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
