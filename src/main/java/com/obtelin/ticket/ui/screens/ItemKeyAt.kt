/*
 * Applies the key function to the item at the given index; an out-of-range index throws.
 */
package com.obtelin.ticket.ui.screens

/*
 * Turns a list index into an item key by applying key to the element at that index. An index
 * outside items throws.
 */
/**
 * [LazyListScope.items] `key` lambda that keys the item at an index via the caller-supplied
 * [key] applied to the matching element of [items].
 */
class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
