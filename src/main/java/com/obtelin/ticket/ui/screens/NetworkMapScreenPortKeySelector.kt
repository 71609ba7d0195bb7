/*
 * Turns a lazy-list index into the key of the item at that index.
 */
package com.obtelin.ticket.ui.screens

private class NetworkMapScreenPortKeySelector(
    private val items: List<Any?>,
    private val key: (Any?) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
