/*
 * Adapts a per-item content-type function to the index-based form, so indexes must match the items
 * list.
 */
package com.obtelin.ticket.ui.screens

// Maps a list index to the content type of the item at that index.
class ItemsContentType3<T>(
    private val contentType: Function1<T, Any?>,
    private val items: List<T>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
