/*
 * Repairs router problems found by a checkup. repair keeps the fixable findings, runs each fix in
 * area order, reports every step change through onSteps, and ends with a fresh examine() for a
 * before/after report. repairDns rewrites the DNS servers, flushes the cache and disables output
 * firewall rules that block port 53.
 */
package com.obtelin.ticket.data.doctor

import com.obtelin.ticket.data.security.RouterOps
import com.obtelin.ticket.data.security.rows
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

class RouterDoctor(private val ops: RouterOps) {

    suspend fun repair(
        before: Checkup,
        ids: Set<String>? = null,
        onSteps: (List<FixStep>) -> Unit = {}): RepairReport {
        // Only problems with a fix and no causedBy are kept; a non-null ids set replaces the
        // autoFixable test, so an empty set fixes nothing.
        val todo = before.findings
            .filter {
                it.problem && it.fix != null && it.causedBy == null &&
                    (if (ids != null) ids.contains(it.id) else it.autoFixable)
            }
            .sortedBy { it.area }
        var steps: List<FixStep> = todo.map { FixStep(it.id, it.fix!!.label) }
        onSteps(steps)
        fun upd(id: String, state: FixState, msg: String) {
            // The list is rebuilt rather than changed in place, so each onSteps call gets a fresh
            // snapshot.
            steps = steps.map { if (it.id == id) it.copy(state = state, message = msg) else it }
            onSteps(steps)
        }
        for (f in todo) {
            upd(f.id, FixState.RUNNING, "")
            val fixAct = f.fix!!
            // runCatching also catches cancellation, so it is rethrown to stop the loop; other
            // errors mark the step FAILED.
            val res = runCatching { fixAct.run() }
            res.onSuccess { upd(f.id, FixState.DONE, it) }
                .onFailure { e ->
                    if (e is CancellationException) throw e
                    upd(f.id, FixState.FAILED, e.message.orEmpty().ifBlank { "refusé par le routeur" })
                }
            // Courte pause après un correctif Internet réussi, avant l'étape suivante.
            if (f.area == Area.INTERNET && steps.first { it.id == f.id }.state == FixState.DONE) {
                delay(1500)
            }
        }
        return RepairReport(before = before, after = examine(), steps = steps)
    }

    private suspend fun repairDns(r: Map<String, String>): String {
        val current = (r["servers"] ?: "").split(',', ' ').map { it.trim() }
        val ips = current.filter { it.matches(Regex("^\\d+\\.\\d+\\.\\d+\\.\\d+$")) }
        val merged = (listOf("1.1.1.1", "8.8.8.8") + ips).distinct().joinToString(",")
        val paked = mutableMapOf("servers" to merged, "allow-remote-requests" to "yes")
        if (!r["use-doh-server"].isNullOrBlank()) paked["use-doh-server"] = ""
        // Only a failed set aborts the fix; the cache flush result is ignored.
        ops.run("/ip/dns/set", paked).getOrThrow()
        ops.run("/ip/dns/cache/flush")
        // Règles output bloquant le port 53 : désactivées, jamais supprimées
        var out = "serveurs DNS $merged"
        val offenders = rows(ops, "/ip/firewall/filter")
            .filter { it["chain"] == "output" && on(it) && it["action"] in setOf("drop", "reject") &&
                (it["dst-port"] ?: "").split(',').contains("53") }
        for (o in offenders) ops.set("/ip/firewall/filter", o[".id"]!!, mapOf("disabled" to "yes"))
        if (offenders.isNotEmpty()) out += " · ${offenders.size} règle bloquant le DNS désactivée"
        return out
    }

}
