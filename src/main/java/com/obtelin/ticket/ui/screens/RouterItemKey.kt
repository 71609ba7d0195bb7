/*
 * Adapts a key function that takes an index and a router into the index-only lambda a lazy list
 * expects.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.domain.model.RouterConfig

/** Lazy list key for each router entry. */
class RouterItemKey(
    private val key: (Int, RouterConfig) -> String,
    private val items: List<RouterConfig>,
) : (Int) -> String {
    override fun invoke(i: Int): String = key(i, items[i])
}
