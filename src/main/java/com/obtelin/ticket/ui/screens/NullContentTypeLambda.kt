/*
 * Content-type function that ignores its item and always returns null.
 */
package com.obtelin.ticket.ui.screens

object NullContentTypeLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
