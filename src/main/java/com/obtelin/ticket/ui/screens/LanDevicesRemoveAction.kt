/*
 * Click callback that stores this device in the shared toRemove state as the pending removal
 * target.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.cloud.VpsDevice

internal class LanDevicesRemoveAction(
  private val device: VpsDevice,
  private val toRemove: MutableState<VpsDevice?>
) : () -> Unit {

  override operator fun invoke() {
    toRemove.value = device
  }
}
