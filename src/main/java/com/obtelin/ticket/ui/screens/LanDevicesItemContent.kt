/*
 * Wraps the quota banner in a JpCard so it can be emitted as one lazy-list item, passing the same
 * onUpgrade callback and quota state straight to LanDevicesCardContent.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.cloud.VpsDeviceQuota
import com.obtelin.ticket.ui.components.JpCard

internal class LanDevicesItemContent(
  private val onUpgrade: () -> Unit,
  private val quota: MutableState<VpsDeviceQuota>
) {

  @Composable
  fun LazyItemScope.Content() {
    // Bandeau quota
    JpCard {
      with(LanDevicesCardContent(onUpgrade, quota)) { Content() }
    }
  }
}
