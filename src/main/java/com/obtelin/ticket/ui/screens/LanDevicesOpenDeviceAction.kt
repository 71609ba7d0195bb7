/*
 * Bundles everything needed to open one device into a no-argument callback for a click handler.
 * Invoking it forwards the shared states to openDevice with the device's IP. It flags the
 * connection as secure only when the scheme is exactly "https", matched case-sensitively.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.cloud.VpsDevice
import com.obtelin.ticket.data.repository.RouterRepository

import kotlinx.coroutines.CoroutineScope

internal class LanDevicesOpenDeviceAction(
  private val device: VpsDevice,
  private val scope: CoroutineScope,
  private val repo: RouterRepository?,
  private val onOpenUrl: (String) -> Unit,
  private val busy: MutableState<Boolean>,
  private val info: MutableState<String?>,
  private val onLan: MutableState<Boolean>,
  private val gateway: String?,
  private val error: MutableState<String?>
) : () -> Unit {

  override operator fun invoke() = openDevice(
    scope, repo, onOpenUrl, busy, info, onLan, gateway, error,
    device.ip, device.scheme == "https", device,
  )
}
