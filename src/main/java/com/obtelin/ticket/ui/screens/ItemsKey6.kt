/*
 * Turns a per-item key function into one taking list indexes; a bad index throws from the lookup.
 */
package com.obtelin.ticket.ui.screens

// Maps a list index to the key of the item at that index.
class ItemsKey6<T>(
    private val key: Function1<T, Any>,
    private val items: List<T>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
