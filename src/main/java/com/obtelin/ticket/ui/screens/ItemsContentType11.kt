/*
 * Wraps a per-item content-type function so it is looked up by index, and the items list must
 * match those indexes.
 */
package com.obtelin.ticket.ui.screens

// Maps a list index to the content type of the item at that index.
class ItemsContentType11<T>(
    private val contentType: Function1<T, Any?>,
    private val items: List<T>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
