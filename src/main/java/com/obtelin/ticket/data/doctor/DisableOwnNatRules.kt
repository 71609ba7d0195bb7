/*
 * Re-enables each rule under its own table path and reports how many set calls succeeded.
 */
package com.obtelin.ticket.data.doctor

/** Réactive les règles données, chacune sous son chemin ; compte celles qui ont réussi. */
internal suspend fun disableOwnNatRules(doctor: RouterDoctor, ours: List<Pair<String, Map<String, String>>>): String {
    var ok = 0
    // A failed set is only left out of the count, but a rule without ".id" still throws.
    ours.forEach { (table, r) ->
        if (doctor.ops.set(table, r[".id"]!!, mapOf("disabled" to "no")).isSuccess) ok++
    }
    return "$ok règle(s) réactivée(s)"
}
