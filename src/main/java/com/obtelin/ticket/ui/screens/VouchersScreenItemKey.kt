/*
 * Turns an item-to-key function into an index-based one by fetching the item at that index and
 * passing it on.
 */
package com.obtelin.ticket.ui.screens

internal class VouchersScreenItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<@JvmSuppressWildcards Any?>,
) : (Int) -> Any?{
    override operator fun invoke(index: Int): Any? {
        return key.invoke(items.get(index));
    }
}
