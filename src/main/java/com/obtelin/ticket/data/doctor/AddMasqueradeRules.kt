/*
 * Adds one srcnat masquerade rule for each target interface through doctor.ops, then reports the
 * interface names joined.
 */
package com.obtelin.ticket.data.doctor

/** Ajoute une règle de masquerade (partage) sur chaque interface indiquée. */
internal suspend fun addMasqueradeRules(doctor: RouterDoctor, targets: List<String>): String {
    // Each add must succeed: the first failure throws through getOrThrow, and rules already added
    // stay in place.
    targets.forEach { iface ->
        doctor.ops.add("/ip/firewall/nat", mapOf(
            "chain" to "srcnat", "action" to "masquerade",
            "out-interface" to iface, "comment" to "jpc-fix: partage Internet",
        )).getOrThrow()
    }
    return "partage créé sur ${targets.joinToString()}"
}
