/*
 * Supplies a shared function object that maps any item to null.
 */
package com.obtelin.ticket.ui.screens

// Default per-item lambda for lazy list items; always yields null
internal data object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
