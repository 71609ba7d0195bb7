/*
 * Orders values cast to WifiService clients by descending signal. An argument that is not a client
 * throws ClassCastException.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.wifi.WifiService
import kotlin.comparisons.compareValues

class ClientSignalDescending<T> : Comparator<T> {
  override fun compare(a: T, b: T): Int {
    // Strongest signal first; a missing signal counts as -100.
    return compareValues((b as WifiService.Client).signal ?: -100, (a as WifiService.Client).signal ?: -100)
  }
}
