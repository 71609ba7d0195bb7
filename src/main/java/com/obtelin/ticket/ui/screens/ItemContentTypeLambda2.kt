/*
 * Turns a radio index into its content type via contentType on items[p1]; null allowed.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.wifi.WifiService

private class ItemContentTypeLambda2(
    private val contentType: (Any) -> Any?,
    private val items: List<WifiService.Radio>,
) : (Int) -> Any? {

    override fun invoke(
        p1: Int,
    ): Any? = contentType(items[p1])
}
