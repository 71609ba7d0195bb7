/*
 * Looks up the item at a lazy-list index and returns its contentType, which may be null.
 */
package com.obtelin.ticket.ui.screens

internal class UsageControlScreenItemContentType<T>(
	private val contentType: Function1<T, Any?>,
	private val items: List<T>
) : Function1<Int, Any?> {

	override fun invoke(index: Int): Any? {
		val item: T = this.items[index]
		return (this.contentType)(item)
	}
}
