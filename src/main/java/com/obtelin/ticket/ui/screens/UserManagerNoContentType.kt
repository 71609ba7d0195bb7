/*
 * Gives every item a null content type, so all rows share one type.
 */
package com.obtelin.ticket.ui.screens

internal object UserManagerNoContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
