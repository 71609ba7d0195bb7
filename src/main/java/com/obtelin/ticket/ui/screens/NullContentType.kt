/*
 * Ignores its argument and answers null for every item.
 */
package com.obtelin.ticket.ui.screens

/** Default content type for lazy list items: none. */
object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
