/*
 * Applies contentType to items[index], turning a list position into a content type.
 */
package com.obtelin.ticket.ui.screens

internal class UserManagerContentTypeAt2(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
