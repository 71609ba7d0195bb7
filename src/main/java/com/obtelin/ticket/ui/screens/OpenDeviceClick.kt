/*
 * Click handler that opens a discovered device. It forwards its captured scope, repository, state
 * holders and gateway to openDevice, together with the device's IP.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.cloud.VpsDiscoveredDevice
import com.obtelin.ticket.data.repository.RouterRepository
import kotlinx.coroutines.CoroutineScope

private class OpenDeviceClick(
    private val device: VpsDiscoveredDevice,
    private val scope: CoroutineScope,
    private val repository: RouterRepository,
    private val onOpenUrl: (String) -> Unit,
    private val busy: MutableState<Boolean>,
    private val info: MutableState<String?>,
    private val onLan: MutableState<Boolean?>,
    private val gateway: String,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        openDevice(
            scope,
            repository,
            onOpenUrl,
            busy,
            info,
            onLan,
            gateway,
            error,
            device.ip,
            isUbiquiti = device.platform.contains("Ubiquiti", ignoreCase = true) ||
                    device.platform.contains("airOS", ignoreCase = true),
            title = null,
        )
    }
}
