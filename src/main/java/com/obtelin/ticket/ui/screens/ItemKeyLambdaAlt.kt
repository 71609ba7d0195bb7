/*
 * Turns a list index into the key of that map entry.
 */
package com.obtelin.ticket.ui.screens

class ItemKeyLambdaAlt(
    val key: (Map<String, String>) -> Any,
    val items: List<Map<String, String>>
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
