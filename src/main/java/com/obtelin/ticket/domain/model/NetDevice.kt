/*
 * Holds one discovered network device as a serializable record, with its kind and management
 * addresses derived from the stored fields.
 */
package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class NetDevice(
    val ip: String = "",
    val mac: String = "",
    val name: String = "",
    val isMikrotik: Boolean = false,
    val board: String = "",
    val platform: String = "",
    val version: String = "",
    val iface: String = "",
    val via: List<String> = emptyList()
) {
    // Device kind guessed from the MikroTik board model and platform names
    val type: DeviceType get() = when {
        // Any device not flagged as MikroTik is a client, whatever its board says.
        !isMikrotik -> DeviceType.CLIENT
        // Matches ignore case, and antenna checks run first, so a board naming both families
        // counts as an antenna.
        board.contains("SXT", true) || board.contains("LHG", true) ||
        board.contains("Disc", true) || board.contains("SExtant", true) ||
        board.contains("mANT", true) || platform.contains("wireless", true) -> DeviceType.ANTENNA
        board.contains("CRS", true) || board.contains("CSS", true) -> DeviceType.SWITCH
        else -> DeviceType.ROUTER
    }
    /**
     * Both addresses are empty when the IP is blank.
     */
    val webfig: String get() = if (ip.isNotBlank()) "http://$ip" else ""
    val winbox: String get() = if (ip.isNotBlank()) "$ip:8291" else ""
}
