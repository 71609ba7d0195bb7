package com.obtelin.ticket.data.devices

/** One port with everything attached to it. */
data class MapPort(
    val name: String,
    val type: String,
    val running: Boolean,
    val rx: Long,
    val tx: Long,
    val comment: String,
    val devices: List<MapDevice>,
) {
    /** True for a non-wireless port that carries several devices. */
    val switch: Boolean get() = devices.size > 1 && type != "wlan" && type != "wifi"
}
