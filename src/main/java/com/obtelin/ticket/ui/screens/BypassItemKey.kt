/*
 * Maps every bypass item to null, whatever the item holds.
 */
package com.obtelin.ticket.ui.screens

/** Content type for the bypass list items: always none. */
internal object BypassItemKey : (Map<String, String?>) -> Any? {
    override fun invoke(item: Map<String, String?>): Any? = null
}
