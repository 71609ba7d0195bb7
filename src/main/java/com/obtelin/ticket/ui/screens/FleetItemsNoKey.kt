/*
 * A key function that ignores its argument and always returns null.
 */
package com.obtelin.ticket.ui.screens

internal object FleetItemsNoKey : (Any?) -> Nothing? { override fun invoke(v: Any?): Nothing? = null }
