/*
 * Adapts a per-element key function to index lookup; an out-of-range index throws from
 * items[index].
 */
package com.obtelin.ticket.ui.screens

/**
 * Pont de clé : renvoie la clé de l'élément situé à l'index donné.
 */
class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
