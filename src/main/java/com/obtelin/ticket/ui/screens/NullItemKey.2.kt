/*
 * Key function that ignores its argument and always returns null.
 */
package com.obtelin.ticket.ui.screens

/** Fonction qui renvoie toujours une valeur nulle, quel que soit l'élément. */
object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
