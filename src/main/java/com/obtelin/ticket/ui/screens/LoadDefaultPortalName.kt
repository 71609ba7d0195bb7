/*
 * Fills an empty portal name with the router's first non-blank Wi-Fi SSID, or else the active
 * router's name, or else a fixed default.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.repository.RouterRepository

suspend fun loadDefaultPortalName(repo: RouterRepository, name: MutableState<String>) {
    if (name.value.isNotBlank()) return          // keep a name that is already set
    // Any exception from either table read gives null here, so a failing router still reaches the
    // fallbacks below.
    val ssid = runCatching {
        val w1 = repo.listTable("/interface/wireless").getOrDefault(emptyList()).mapNotNull { it["ssid"] }
        // The wifi table is read by configuration.ssid first, then plain ssid; wireless entries
        // come first in the joined list.
        val w2 = repo.listTable("/interface/wifi").getOrDefault(emptyList()).mapNotNull { it["configuration.ssid"] ?: it["ssid"] }
        (w1 + w2).firstOrNull { it.isNotBlank() }
    }.getOrNull()
    // Fall back to the active router's name, then to a fixed default
    name.value = ssid ?: repo.activeRouter?.name?.takeIf { it.isNotBlank() } ?: "Wi-Fi Zone"
}
