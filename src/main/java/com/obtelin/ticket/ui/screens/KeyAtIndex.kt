/*
 * Looks items up when called, so an index outside the list throws; the key function's result
 * cannot be null.
 */
package com.obtelin.ticket.ui.screens

/** Lazy-column key adapter mapping a list index to `key(items[index])`. */
internal class KeyAtIndex(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
