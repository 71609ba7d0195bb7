package com.obtelin.ticket.data.access

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Accès temporaire : fermeture automatique des règles d'un appareil quand la
 * durée est écoulée.
 *
 * Calcul pur — aucune dépendance réseau.
 */
object TempAccess {
    /**
     * Durées proposées (minutes -> libellé) : 1h / 4h / journée / semaine / à vie.
     * `null` = sans limite : aucune fermeture automatique.
     */
    val DURATIONS: List<Pair<Int?, String>> = listOf(
        60 to "",
        240 to "",
        1440 to "",
        10080 to "",
        null to "Permanent",
    )

    private val MONTHS = listOf(
        "", "",
        "", "", "", "", "",
        "", "", "", "", "",
    )

    /** État d'un accès temporaire d'un appareil. */
    data class State(val deviceId: Int, val expiresAt: String?, val closed: Boolean)

    /** Nom du one-shot de fermeture automatique (un seul par appareil). */
    fun schedulerName(deviceId: Int): String = "jpc-temp-dev-$deviceId"

    /** Étiquette des règles temporaires de l'appareil. */
    fun ruleTag(deviceId: Int): String = "jpc-dev-$deviceId"

    /** Identifiant d'appareil d'un one-shot obtelin, sinon null. */
    fun deviceIdOf(schedulerName: String?): Int? =
        schedulerName?.takeIf { it.startsWith("jpc-temp-dev-") }
            ?.removePrefix("jpc-temp-dev-")?.toIntOrNull()

    // -----------------------------------------------------------------
    // Formats de date du routeur : v6 « mmm/jj/aaaa », v7 « aaaa-mm-jj »
    // -----------------------------------------------------------------

    /** Date et heure du routeur (« hh:mm:ss ») -> LocalDateTime ; null si illisible. */
    fun parseRouterDateTime(date: String, time: String): LocalDateTime? = runCatching {
        val d = date.trim().lowercase()
        val ld = if ('/' in d) {
            val p = d.split('/')         // [mmm, dd, yyyy]
            LocalDate(p[2].toInt(), MONTHS.indexOf(p[0]) + 1, p[1].toInt())
        } else {
            LocalDate.parse(d)
        }
        val t = time.trim().split(':').map { it.toInt() }
        LocalDateTime(
            ld.year, ld.monthNumber, ld.dayOfMonth,
            t[0], t.getOrElse(1) { 0 }, t.getOrElse(2) { 0 },
        )
    }.getOrNull()

    /** Date au format attendu par le routeur : v6 « mmm/jj/aaaa », v7 « aaaa-mm-jj ». */
    fun formatRouterDate(dt: LocalDateTime, v6Style: Boolean): String = if (v6Style) {
        val mon = MONTHS[dt.monthNumber - 1]
        "$mon/${dt.dayOfMonth.toString().padStart(2, '0')}/${dt.year}"
    } else {
        "${dt.year}-${dt.monthNumber.toString().padStart(2, '0')}-" +
            dt.dayOfMonth.toString().padStart(2, '0')
    }

    /** Heure au format « hh:mm:ss ». */
    fun formatRouterTime(dt: LocalDateTime): String =
        listOf(dt.hour, dt.minute, dt.second)
            .joinToString(":") { it.toString().padStart(2, '0') }

    /** Ajoute des minutes à une date-heure du routeur. */
    fun plusMinutes(dt: LocalDateTime, minutes: Int): LocalDateTime =
        dt.toInstant(TimeZone.UTC)
            .plus(minutes.toDuration(DurationUnit.MINUTES)).toLocalDateTime(TimeZone.UTC)

    // -----------------------------------------------------------------
    // Script et one-shot
    // -----------------------------------------------------------------

    /**
     * Script du one-shot : désactive les règles de l'appareil, consigne, et
     * se supprime lui-même.
     */
    fun closeScript(deviceId: Int): String {
        val tag = ruleTag(deviceId)
        return "/ip firewall nat disable [find comment=\"$tag\"]; " +
            "/ip firewall filter disable [find comment=\"$tag\"]; " +
            ":log info \"obtelin: acces temporaire $tag ferme\"; " +
            "/system scheduler remove [find name=\"${schedulerName(deviceId)}\"]"
    }

    /**
     * Paramètres du `system/scheduler` one-shot. `null` si l'horodatage du
     * routeur est illisible.
     */
    fun schedulerParams(
        deviceId: Int, routerDate: String, routerTime: String, minutes: Int,
    ): Map<String, String>? {
        val start = parseRouterDateTime(routerDate, routerTime) ?: return null
        val end = plusMinutes(start, minutes)
        // Le style du routeur se lit dans la date renvoyée (v6 a des slash).
        val v6 = '/' in routerDate
        return mapOf(
            "name" to schedulerName(deviceId),
            "start-date" to formatRouterDate(end, v6),
            "start-time" to formatRouterTime(end),
            "interval" to "",          // one-shot
            "on-event" to closeScript(deviceId),
            "comment" to "ObteLin : fermeture automatique de l'acces ${ruleTag(deviceId)}",
        )
    }
}
