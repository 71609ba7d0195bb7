/*
 * Key function that returns null for every item, whatever is passed.
 */
package com.obtelin.ticket.ui.screens

internal object RouterLauncherNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
