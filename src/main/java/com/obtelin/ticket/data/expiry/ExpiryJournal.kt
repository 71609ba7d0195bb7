/*
 * Keeps a per-router journal of guard events found in RouterOS log lines, stored as a JSON list in
 * AppPreferences. `ingest` reads the stored list and classifies each (time, message) log with
 * `parse`. It skips lines already recorded under the key time|message, dates the rest with
 * `parseTime`, and writes the merged, newest-first list back. A separate started flag tells the
 * first import apart from later ones.
 */
package com.obtelin.ticket.data.expiry

import com.obtelin.ticket.data.prefs.AppPreferences
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Journal LOCAL persistant des expirations/suppressions, alimenté depuis les
 * logs RouterOS. Chaque ticket expiré laisse une trace, même si ses logs
 * MikroTik ont été vidés ensuite.
 *
 * Plafonné à [MAX] entrées (les plus récentes).
 */
class ExpiryJournal(private val prefs: AppPreferences) {

    @Serializable
    data class Entry(
        val key: String,        // "time|message" — dédup
        val routerId: String,
        val name: String,
        val kind: String,       // "expired" | "removed" | "clock"
        val profile: String = "",
        val atMs: Long,         // horodatage résolu (approximatif)
    )

    /**
     * `ignoreUnknownKeys` lets stored JSON that carries extra fields still decode into `Entry`.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val ser = ListSerializer(Entry.serializer())

    /**
     * If the stored JSON cannot be decoded, this returns an empty list rather than throwing.
     */
    fun entries(routerId: String): List<Entry> = runCatching {
        json.decodeFromString(ser, prefs.expiryJournalJson(routerId))
    }.getOrElse { emptyList() }

    /** Vide l'historique d'un routeur. */
    fun clear(routerId: String) = prefs.setExpiryJournalJson(routerId, "[]")

    /**
     * Injecte les nouvelles entrées des [logs] (time, message) et renvoie les
     * **nouvelles entrées de ce lot**. Tout log reconnu alimente le journal ;
     * les déjà vus sont ignorés via la clé. Le premier passage (journal jamais
     * amorcé) renvoie [Pair.second]=true.
     */
    fun ingest(
        routerId: String,
        logs: List<Pair<String, String>>,
        profiles: Map<String, String>,
    ): Pair<List<Entry>, Boolean> {
        val current = entries(routerId)
        val firstImport = !prefs.expiryJournalStarted(routerId)
        // Keys are added to this set as entries are built, so two identical time|message lines in
        // one batch yield only one entry.
        val seen = current.mapTo(HashSet()) { it.key }
        val nowMs = kotlinx.datetime.Clock.System.now().toEpochMilliseconds()

        val fresh = logs.mapNotNull { (time, msg) ->
            val (kind, name) = parse(msg) ?: return@mapNotNull null
            val key = "$time|$msg"
            if (!seen.add(key)) return@mapNotNull null
            // The profile comes from the `profiles` map first, then from any earlier entry with
            // the same name and a non-blank profile, and is otherwise empty.
            val profile = profiles[name]
                ?: current.firstOrNull { it.name == name && it.profile.isNotBlank() }?.profile
                ?: ""
            Entry(key, routerId, name, kind, profile, parseTime(time, nowMs))
        }

        // On a first import the list and the flag are written even when nothing new was found, so
        // every later call reports false.
        if (fresh.isNotEmpty() || firstImport) {
            // Since `sortedByDescending` is stable, fresh entries stay ahead of stored ones with
            // the same `atMs`. Only the newest `MAX` entries survive.
            val merged = (fresh + current).sortedByDescending { it.atMs }.take(MAX)
            prefs.setExpiryJournalJson(routerId, json.encodeToString(ser, merged))
            prefs.setExpiryJournalStarted(routerId)
        }
        return fresh to firstImport
    }

    companion object {
        const val MAX = 2000
        private val EXPIRE = Regex("^jpc-guard: expire (.+)$")
        private val REMOVE = Regex("^jpc-guard: supprime (.+)$")
        private const val CLOCK = "jpc-guard: horloge non reglee"

        /** Reconnaît un log RouterOS → (kind, username) ou null. Pur. */
        fun parse(msg: String): Pair<String, String>? {
            val m = msg.trim()
            // A message is tested against the expire pattern first, then the remove pattern, then
            // the clock prefix. The clock check allows trailing text and returns an empty name.
            EXPIRE.find(m)?.let { return "expired" to it.groupValues[1].trim() }
            REMOVE.find(m)?.let { return "removed" to it.groupValues[1].trim() }
            if (m.startsWith(CLOCK)) return "clock" to ""
            return null
        }

        /**
         * Horodatage RouterOS ("HH:MM:SS", "Mmm/DD HH:MM:SS", "Mmm/DD/YYYY HH:MM:SS",
         * "MM-DD HH:MM:SS", "YYYY-MM-DD HH:MM:SS") → epoch-ms. Approximatif ;
         * le résultat est plafonné à « maintenant ».
         */
        fun parseTime(raw: String, nowMs: Long, tz: TimeZone = TimeZone.currentSystemDefault()): Long {
            val today = Instant.fromEpochMilliseconds(nowMs).toLocalDateTime(tz).date
            val t = raw.trim()
            // A timestamp with no H:MM:SS part falls back to `nowMs`.
            val timeM = Regex("(\\d{1,2}):(\\d{2}):(\\d{2})").find(t) ?: return nowMs
            val (h, mi, s) = timeM.destructured
            val before = t.substring(0, timeM.range.first).trim()
            var date = runCatching {
                when {
                    before.isEmpty() -> today
                    before.matches(Regex("^\\d{4}-\\d{2}-\\d{2}$")) -> LocalDate.parse(before)
                    // The MM-DD form takes the year of `now`. An invalid month or day throws, and
                    // `runCatching` turns that into today.
                    before.matches(Regex("^\\d{2}-\\d{2}$")) -> LocalDate(today.year, before.take(2).toInt(), before.takeLast(2).toInt())
                    before.lowercase().matches(Regex("^[a-z]{3}/\\d{2}(/\\d{4})?$")) -> {
                        val p = before.lowercase().split('/')
                        // An unknown month name gives index -1, so the month becomes 0.
                        // `LocalDate` then throws and the date becomes today.
                        LocalDate(p.getOrNull(2)?.toInt() ?: today.year, MONTHS.indexOf(p[0]) + 1, p[1].toInt())
                    }
                    else -> today
                }
            }.getOrDefault(today)
            // Sans année explicite et date dans le futur → année précédente.
            if (date > today && !Regex("\\d{4}").containsMatchIn(before)) {
                // With no four-digit year in the prefix, a date after today is moved back one
                // year. For example, "dec/30 10:00:00" read on Jan 5 becomes Dec 30 of the
                // previous year.
                date = LocalDate(date.year - 1, date.monthNumber, date.dayOfMonth)
            }
            // An out-of-range time such as 25:00:00 makes the constructor throw, and the method
            // returns `nowMs`.
            val ms = runCatching {
                kotlinx.datetime.LocalDateTime(date.year, date.monthNumber, date.dayOfMonth,
                    h.toInt(), mi.toInt(), s.toInt()).toInstant(tz).toEpochMilliseconds()
            }.getOrElse { return nowMs }
            // A time later than now on the same day is clamped to `nowMs`, so no entry is dated in
            // the future.
            return ms.coerceAtMost(nowMs)
        }

        private val MONTHS = listOf("jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec")
    }
}
