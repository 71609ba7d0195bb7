/*
 * Reads items on each call, so the index must be within the list's current bounds; contentType may
 * return null.
 */
package com.obtelin.ticket.ui.screens

/** Lazy-column content-type adapter mapping a list index to `contentType(items[index])`. */
internal class ContentTypeAtIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
