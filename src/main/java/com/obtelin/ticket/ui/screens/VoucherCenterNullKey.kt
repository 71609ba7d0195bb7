/*
 * Returns null for every item, null included, whatever its value.
 */
package com.obtelin.ticket.ui.screens

// Default content type for list items: none.
internal object VoucherCenterNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
