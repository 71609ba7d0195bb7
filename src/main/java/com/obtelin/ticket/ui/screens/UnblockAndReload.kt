/*
 * Removes the block on one id for a stack, then refreshes the shared screen state through reload.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.wifi.WifiService

internal class UnblockAndReload(
  private val wifi: WifiService,
  private val stack: WifiService.Stack,
  private val id: String,
  private val loadingState: MutableState<Boolean>,
  private val stackState: MutableState<WifiService.Stack?>,
  private val radiosState: MutableState<List<WifiService.Radio>>,
  private val clientsState: MutableState<List<WifiService.Client>>,
  private val blockedState: MutableState<List<Pair<String, String>>?>,
) {
  /**
   * If unblock throws, reload is skipped and the exception reaches the caller.
   */
  suspend fun execute() {
    wifi.unblock(stack, id)
    reload(wifi, loadingState, stackState, radiosState, clientsState, blockedState)
  }
}
