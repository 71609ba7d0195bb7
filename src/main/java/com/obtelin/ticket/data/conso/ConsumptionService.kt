/*
 * Keeps an hourly consumption sampler running on a router through RouterOps. enable writes a
 * sampling script and a scheduler entry, both found by the name "jpc-conso", then takes one sample
 * at once. disable removes only the scheduler entry. Samples are read back from the source text of
 * a second script, "jpc-conso-data", and parsed by Consumption.parseBuffer. sync then merges them
 * into a ConsoHistory, and the other reads supply WAN interfaces, the router's date and hotspot
 * user counts per profile.
 */
package com.obtelin.ticket.data.conso

import com.obtelin.ticket.data.access.TempAccess
import com.obtelin.ticket.data.security.RouterOps
import com.obtelin.ticket.data.security.rows
import com.obtelin.ticket.data.security.sides
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/** Interactions routeur du suivi de consommation (liaison fine autour du pur [Consumption]). */
class ConsumptionService(private val ops: RouterOps) {

    /** Le planificateur `jpc-conso` est-il en place et actif sur le routeur ? */
    suspend fun recording(): Boolean =
        ops.rows("/system/scheduler").any { it["name"] == "jpc-conso" && it["disabled"] != "true" }

    /** Installe (ou met à jour) le script + planificateur ; lance un relevé immédiat. */
    suspend fun enable(): String {
        // Finding the script by name lets repeated enable calls overwrite it instead of adding a
        // duplicate; the `!!` on ".id" expects every returned row to carry one.
        val script = ops.rows("/system/script").firstOrNull { it["name"] == "jpc-conso" }
        val scriptParams = mapOf(
            "source" to Consumption.SAMPLE_SCRIPT,
            "comment" to "ObteLin : relevé de consommation",
            "policy" to "read,write,test"
        )
        // An update sends no "name" because the row already has it, while a new script gets the
        // name added to the same parameters.
        if (script != null) ops.set("/system/script", script[".id"]!!, scriptParams).getOrThrow()
        else ops.add("/system/script", scriptParams + ("name" to "jpc-conso")).getOrThrow()

        val job = ops.rows("/system/scheduler").firstOrNull { it["name"] == "jpc-conso" }
        val jobParams = mapOf(
            "interval" to "1h",
            "on-event" to "/system script run jpc-conso",
            "comment" to "ObteLin : relevé horaire de consommation",
            "disabled" to "no",
            "policy" to "read,write,test"
        )

        // "start-time" is only set when the job is created, so an existing job keeps its start
        // time while interval, command and policy are overwritten and "disabled" is reset to "no".
        if (job == null) ops.add("/system/scheduler", jobParams + mapOf("name" to "jpc-conso", "start-time" to "startup")).getOrThrow()
        else ops.set("/system/scheduler", job[".id"]!!, jobParams).getOrThrow()

        // This runs after the script is written, so the first sample always uses the current
        // SAMPLE_SCRIPT.
        sampleNow()
        return "relevé de consommation activé (toutes les heures, conservé par le routeur)"
    }

    /** Supprime le planificateur ; le script et le tampon restent (historique conservé). */
    suspend fun disable(): String {
        // Every scheduler row with that name is removed, so duplicates are cleared too, and rows
        // without an ".id" are skipped.
        ops.rows("/system/scheduler").filter { it["name"] == "jpc-conso" }
            .forEach { job -> job[".id"]?.let { ops.remove("/system/scheduler", it).getOrThrow() } }
        return "relevé de consommation arrêté (l'historique déjà collecté est conservé)"
    }

    /** Lance un relevé immédiat en exécutant le script. */
    suspend fun sampleNow() {
        // If the script was never installed, this returns without running anything.
        val id = ops.rows("/system/script").firstOrNull { it["name"] == "jpc-conso" }?.get(".id") ?: return
        ops.run("/system/script/run", mapOf(".id" to id))
    }

    /** Tampon brut collecté par le routeur. */
    suspend fun buffer(): List<ConsoSample> =
        Consumption.parseBuffer(
            ops.rows("/system/script").firstOrNull { it["name"] == "jpc-conso-data" }?.get("source") ?: ""
        )

    /** Interfaces passerelle (WAN) du routeur (liste vide en cas d'échec). */
    suspend fun wan(): List<String> =
        runCatching { sides(ops).wan }.getOrDefault(emptyList())

    /** Date « aujourd'hui » du routeur (null si l'heure est inconnue). */
    suspend fun routerToday(): LocalDate? =
        ops.rows("/system/clock").firstOrNull()
            ?.let { TempAccess.parseRouterDateTime(it["date"].orEmpty(), it["time"].orEmpty())?.date }

    /** Importe le tampon : historique mis à jour. */
    suspend fun sync(h: ConsoHistory): ConsoHistory = Consumption.ingest(h, buffer())

    /** Effectif (hors défaut) par profil Hotspot, pour la vue « par plan ». */
    suspend fun usersPerPlan(): Map<String, Int> =
        ops.rows("/ip/hotspot/user").filter { it["default"] != "true" }
            .groupingBy { it["profile"].orEmpty() }.eachCount()

    /** Instant actuel (horloge locale). */
    fun now(): LocalDateTime = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
}
