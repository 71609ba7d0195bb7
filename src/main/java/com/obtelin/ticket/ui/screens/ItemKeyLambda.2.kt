/*
 * Turns a client index into its list key by applying key to items[p1].
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.wifi.WifiService

private class ItemKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<WifiService.Client>,
) : (Int) -> Any? {

    override fun invoke(
        p1: Int,
    ): Any = key(items[p1])
}
