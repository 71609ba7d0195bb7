/*
 * Turns an item-to-content-type function into an index-based one: the item at the index is
 * fetched, then handed to contentType.
 */
package com.obtelin.ticket.ui.screens

internal class VouchersScreenItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<@JvmSuppressWildcards Any?>,
) : (Int) -> Any?{
    override operator fun invoke(index: Int): Any? {
        return contentType.invoke(items.get(index));
    }
}
