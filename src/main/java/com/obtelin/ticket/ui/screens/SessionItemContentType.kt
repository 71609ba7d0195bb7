/*
 * Turns a list index into the item's content type via contentType; null passes through.
 */
package com.obtelin.ticket.ui.screens

private class SessionItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
