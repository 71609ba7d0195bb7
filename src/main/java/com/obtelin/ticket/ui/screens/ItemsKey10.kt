/*
 * Wraps a per-item key function so that a lazy list can ask for a key by index.
 */
package com.obtelin.ticket.ui.screens

// Maps a list index to the key of the item at that index.
class ItemsKey10<T>(
    private val key: Function1<T, Any>,
    private val items: List<T>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
