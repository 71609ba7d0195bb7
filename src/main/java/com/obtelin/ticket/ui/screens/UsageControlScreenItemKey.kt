/*
 * Maps a lazy-list index to its key by applying key to the item at that index.
 */
package com.obtelin.ticket.ui.screens

internal class UsageControlScreenItemKey<T>(
	private val key: Function1<T, Any>,
	private val items: List<T>
) : Function1<Int, Any> {

	override fun invoke(index: Int): Any {
		return (this.key)(this.items[index])
	}
}
