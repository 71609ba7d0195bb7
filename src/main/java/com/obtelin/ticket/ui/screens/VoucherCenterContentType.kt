/*
 * Turns an item-based content type function into an index-based one by fetching items[index] and
 * passing it on; paired with VoucherCenterNullKey, every index yields null.
 */
package com.obtelin.ticket.ui.screens

internal class VoucherCenterContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val ct = contentType
        val item = this.items[index]
        val invoke = ct.invoke(item)
        return invoke
    }
}
