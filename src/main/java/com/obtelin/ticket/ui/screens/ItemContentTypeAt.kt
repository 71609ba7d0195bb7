/*
 * Same lookup as ItemKeyAt, but applies the content-type function to the item at that index.
 */
package com.obtelin.ticket.ui.screens

/*
 * Turns a list index into a content type by applying contentType to the element at that index. An
 * index outside items throws IndexOutOfBoundsException.
 */
/**
 * [LazyListScope.items] `contentType` lambda that types the item at an index via the
 * caller-supplied [contentType] applied to the matching element of [items].
 */
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
