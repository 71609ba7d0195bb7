/*
 * Turns a per-item content-type function into one taking indexes, so those indexes must fit the
 * items list.
 */
package com.obtelin.ticket.ui.screens

// Maps a list index to the content type of the item at that index.
class ItemsContentType7<T>(
    private val contentType: Function1<T, Any?>,
    private val items: List<T>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
