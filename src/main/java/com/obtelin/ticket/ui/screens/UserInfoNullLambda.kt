/*
 * A single stateless instance whose result ignores the item, so all items share one type.
 */
package com.obtelin.ticket.ui.screens

// Default content type: every item maps to null.
private object UserInfoNullLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
