/*
 * As a singleton object, one instance serves every list that uses it.
 */
package com.obtelin.ticket.ui.screens

// Default content type for list items: every item has none.
private object FileNullContentTypeLambda : (Any) -> Any? {

    override fun invoke(
        p1: Any,
    ): Any? = null
}
