/*
 * Removes one LAN device through the repository and mirrors the result in shared UI state: the
 * list and quota on success, the message in error on failure.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.cloud.VpsDevice
import com.obtelin.ticket.data.cloud.VpsDeviceQuota
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RouterConfig
import kotlinx.coroutines.CoroutineScope

/** Retire un périphérique du réseau local ; l'enlève de la liste et décrémente le quota utilisé. */
private class RemoveLanDeviceAction(
    private val repository: RouterRepository,
    private val config: RouterConfig,
    private val device: VpsDevice,
    private val devices: MutableState<List<VpsDevice>>,
    private val quota: MutableState<VpsDeviceQuota>,
    private val error: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        repository.removeLanDevice(config, device.id)
            .onSuccess {
                // Entries are matched by id, so every entry with that id is dropped.
                devices.value = devices.value.filterNot { it.id == device.id }
                // used drops by one but is clamped at zero: 0 stays 0, not -1.
                quota.value = quota.value.copy(used = (quota.value.used - 1).coerceAtLeast(0))
            }
            .onFailure { error.value = it.message }
    }
}
