/*
 * A second index-to-key adapter that applies key to the item at index in items.
 */
package com.obtelin.ticket.ui.screens

internal class UserManagerKeyAt2(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
