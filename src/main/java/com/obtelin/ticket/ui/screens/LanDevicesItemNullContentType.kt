/*
 * Gives every lazy-list item a null content type, whatever item is passed.
 */
package com.obtelin.ticket.ui.screens

object LanDevicesItemNullContentType : Function1<Any, Nothing?> {
  override fun invoke(p1: Any) = null
}
