/*
 * Holds the router's identity, board, WAN names and ports with their devices.
 */
package com.obtelin.ticket.data.devices

/**
 * The whole picture: the router's identity and board, its WAN interfaces,
 * and every port with what is behind it.
 */
data class NetworkMap(
    val identity: String,           // router's name
    val board: String,
    val wan: List<String>,          // WAN interfaces
    val ports: List<MapPort>,
) {
    /**
     * Flattened in port order; a device under several ports appears once per port.
     */
    val devices: List<MapDevice> get() = ports.flatMap { it.devices }
}
