/*
 * Applies the given key function to items[index]; Compose expects these keys to be unique within
 * the list.
 */
package com.obtelin.ticket.ui.screens

/** Maps a lazy list index to the key of the item at that index. */
class ItemKeyAdapter(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
