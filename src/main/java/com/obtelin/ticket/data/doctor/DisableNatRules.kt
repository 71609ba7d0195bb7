/*
 * Re-enables each given NAT rule by its ".id" through doctor.ops and reports how many were given.
 */
package com.obtelin.ticket.data.doctor

/** Réactive les règles NAT données, par leur identifiant. */
internal suspend fun disableNatRules(doctor: RouterDoctor, nat: List<Map<String, String>>): String {
    nat.forEach { doctor.ops.set("/ip/firewall/nat", it[".id"]!!, mapOf("disabled" to "no")) }
    // The count is nat.size whatever each set call returned.
    return "${nat.size} règle(s) réactivée(s)"
}
