/*
 * Holds one device shown on the network map, and derives its display label from the name or a
 * fallback.
 */
package com.obtelin.ticket.data.devices

/** Un appareil affiché sur la carte réseau. */
data class MapDevice(
    val mac: String,
    val ip: String,
    val name: String,          // nom de l'appareil (peut être vide)
    val vendor: String,        // fabricant
    val online: Boolean,       // en ligne
    val equipment: Boolean,    // équipement
    val port: String,          // port de rattachement
    val wifi: Boolean,         // vu en Wi-Fi
) {
    /**
     * Computed on every access, so a whitespace-only name gives a fallback such as "Appareil ·
     * EE:FF".
     */
    val label: String get() = if (name.isNotBlank()) name else DeviceNaming.fallback(mac, vendor)
}
