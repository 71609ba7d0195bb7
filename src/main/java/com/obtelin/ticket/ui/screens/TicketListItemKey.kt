/*
 * Turns a per-item key function into one that takes an index into a fixed list.
 */
package com.obtelin.ticket.ui.screens

private class TicketListItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any = key(items[index])
}
