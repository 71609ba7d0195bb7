/*
 * Adapts a per-element content-type function to index lookup, and a null result is returned
 * unchanged.
 */
package com.obtelin.ticket.ui.screens

/**
 * Pont de type de contenu : renvoie le type de contenu de l'élément situé à
 * l'index donné.
 */
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
