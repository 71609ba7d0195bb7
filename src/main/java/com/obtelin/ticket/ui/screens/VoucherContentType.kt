/*
 * Maps every item, whatever it is, to a null content type.
 */
package com.obtelin.ticket.ui.screens

object VoucherContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }

}
