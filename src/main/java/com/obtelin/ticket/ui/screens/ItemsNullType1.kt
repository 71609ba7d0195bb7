/*
 * Ignores whatever item it receives and always returns null.
 */
package com.obtelin.ticket.ui.screens

// Default content type for lazy list items: none.
object ItemsNullType1 : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
