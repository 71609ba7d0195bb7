/*
 * Applies the given content type function to items[index]; the index must lie within items.
 */
package com.obtelin.ticket.ui.screens

/** Maps a lazy list index to the content type of the item at that index. */
class ContentTypeAdapter(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
