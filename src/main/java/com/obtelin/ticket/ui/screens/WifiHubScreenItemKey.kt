/*
 * Key selector that maps every item to null, exposed through one shared instance.
 */
package com.obtelin.ticket.ui.screens

class WifiHubScreenItemKey : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? {
    return null
  }

  companion object {
    @JvmField
    val INSTANCE = WifiHubScreenItemKey()
  }
}
