/*
 * Applies the key function to the item at the given index; an out-of-range index throws.
 */
package com.obtelin.ticket.ui.screens

internal class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = key(items[p1])
}
