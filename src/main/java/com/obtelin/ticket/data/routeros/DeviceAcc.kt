/*
 * Gathers device fields in mutable properties; build() turns them into a NetDevice named by
 * identity, or by host when identity is blank.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.NetDevice

/** Accumulateur mutable interne pour construire un NetDevice. */
internal class DeviceAcc {
    var isMikrotik: Boolean = false
    var ip: String = ""
    var mac: String = ""
    var identity: String = ""
    var host: String = ""
    var platform: String = ""
    var board: String = ""
    var version: String = ""
    var iface: String = ""
    /**
     * Insertion-ordered set, so repeated entries collapse while build() keeps their first-seen
     * order.
     */
    val via: LinkedHashSet<String> = linkedSetOf()

    fun build(): NetDevice {
        val name = identity.ifBlank { host }
        return NetDevice(ip, mac, name, isMikrotik, board, platform, version, iface, via.toList())
    }
}
