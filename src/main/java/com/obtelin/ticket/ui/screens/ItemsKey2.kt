/*
 * Adapts a per-item key function to the index-based form; an out-of-range index throws from the
 * list lookup.
 */
package com.obtelin.ticket.ui.screens

// Maps a list index to the key of the item at that index.
class ItemsKey2<T>(
    private val key: Function1<T, Any>,
    private val items: List<T>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
