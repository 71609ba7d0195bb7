/*
 * Makes sure a LAN bridge exists on the router and brings its port membership in line with a
 * target set, returning a summary or null when nothing changed. The caller's lan reference is read
 * and, when empty, filled with the bridge name so later steps share it. One snapshot of static
 * bridge ports drives all decisions: missing ports are added, ports in another bridge are moved,
 * and extras are removed only for an explicit port list. Any failed add, set or remove throws
 * through getOrThrow.
 */
package com.obtelin.ticket.data.setup

import com.obtelin.ticket.data.routeros.MikrotikClient
import kotlin.jvm.internal.Ref

/**
 * Pont LAN : crée le pont (par défaut `bridge-jpc`) s'il n'est pas
 * encore connu, puis y met les ports choisis (ou, à défaut, les ports libres
 * de l'audit et ceux déjà dans le pont), sauf le port WAN.
 *
 * Idempotent : ne touche pas un pont et un port qui existent déjà avec la
 * bonne appartenance. La MAC du pont est fixée via `pinBridgeMac`.
 */
internal suspend fun bridgeStep(
    lan: Ref.ObjectRef<String?>,
    o: RouterAutoSetup.Options,
    client: MikrotikClient,
    a: RouterAutoSetup.Audit,
    wan: String,
): String? {
    val e = mutableListOf<String>()
    if (lan.element == null) {
        val name = o.bridgeName.trim().ifBlank { "bridge-jpc" }
        // A failed listing counts as no bridges, so the add below is still tried.
        val bridges = client.listTable("/interface/bridge").getOrDefault(emptyList())
        if (bridges.none { it["name"] == name }) {
            client.addRow("/interface/bridge", mapOf("name" to name, "comment" to "jpc-setup LAN")).getOrThrow()
        }
        lan.element = name
        // This message is recorded whenever lan was null, even if a bridge with this name already
        // existed.
        e += "pont $name créé"
    }
    val bridge = lan.element!!
    // Fixe la MAC du pont.
    RouterAutoSetup.pinBridgeMac(client, bridge)?.let { e += it }
    val beforePorts = client.listTable("/interface/bridge/port")
        .getOrDefault(emptyList())
        .filterNot { it["dynamic"] == "true" }
    // The WAN port is always subtracted, even when listed explicitly; e.g. free {ether3, ether4},
    // bridge holding ether2, wan ether2 gives {ether3, ether4}.
    val targetPorts: Set<String> = (o.bridgePorts
        ?: (a.freePorts.toSet() + beforePorts.filter { it["bridge"] == bridge }.mapNotNull { it["interface"] }))
        .minus(wan)
    // Ports ajoutés / déplacés / retirés — message récap.
    var added = 0; var moved = 0; var removed = 0
    for (portName in targetPorts) {
        val row = beforePorts.find { it["interface"] == portName }
        if (row == null) {
            client.addRow(
                "/interface/bridge/port",
                mapOf(
                    "bridge" to bridge,
                    "interface" to portName,
                    "comment" to "jpc-setup",
                ),
            ).getOrThrow()
            added++
            continue
        }
        // A port already in another bridge is moved rather than added a second time.
        if (row["bridge"] != bridge) {
            val id = row.getValue(".id")
            client.setRow("/interface/bridge/port", id, mapOf("bridge" to bridge)).getOrThrow()
            moved++
        }
    }
    // On ne retire des ports du pont QUE si `bridgePorts` a été donné
    // explicitement.
    if (o.bridgePorts != null) {
        // This reads the pre-change snapshot, so the WAN port is removed here if it was in the
        // bridge.
        val obsolete = beforePorts.filter {
            it["bridge"] == bridge && it["interface"] !in targetPorts
        }
        for (r in obsolete) {
            val id = r.getValue(".id")
            client.removeRow("/interface/bridge/port", id).getOrThrow()
            removed++
        }
    }
    if (added > 0) e += "$added port(s) ajouté(s)"
    if (moved > 0) e += "$moved port(s) déplacé(s)"
    if (removed > 0) e += "$removed port(s) retiré(s)"
    e += "${targetPorts.size} port(s) dans $bridge"
    // e.size == 1 means only the count line is present, so with no bridge or MAC message and no
    // port change the step reports null.
    if (added + moved + removed == 0 && e.size == 1) return null
    return e.joinToString(" · ")
}
