/*
 * Click callback that marks this device as the one to extend by storing it in the shared extending
 * state.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.cloud.VpsDevice

internal class LanDevicesExtendAction(
  private val device: VpsDevice,
  private val extending: MutableState<VpsDevice?>
) : () -> Unit {

  override operator fun invoke() {
    extending.value = device
  }
}
