/*
 * Gives every list item the same null content type.
 */
package com.obtelin.ticket.ui.screens

/** [LazyListScope.items] `contentType` lambda that assigns no content type: `{ null }`. */
object NullContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
