/*
 * Fills an empty SSID label from the router's wireless and wifi tables, but only when no installed
 * portal was passed in.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.portal.PortalStudio
import com.obtelin.ticket.data.repository.RouterRepository

suspend fun loadSsidLabel(start: PortalStudio.Installed?, ssidLabel: MutableState<String>, repo: RouterRepository) {
    // Skip when a label is already set or an installed portal was loaded.
    if (ssidLabel.value.isNotBlank() || start != null) return
    // A throwing lookup becomes null instead of escaping the suspend call.
    val ssid = runCatching {
        val w1 = repo.listTable("/interface/wireless").getOrDefault(emptyList()).mapNotNull { it["ssid"] }
        val w2 = repo.listTable("/interface/wifi").getOrDefault(emptyList()).mapNotNull { it["configuration.ssid"] ?: it["ssid"] }
        (w1 + w2).firstOrNull { it.isNotBlank() }
    }.getOrNull()
    // Unlike the portal name, there is no fallback: with no SSID found, the label is left as an
    // empty string.
    ssidLabel.value = ssid ?: ""
}
