package com.obtelin.ticket.data.doctor

import com.obtelin.ticket.data.security.RouterOps

class RouterDoctor(
    private val ops: RouterOps,
    private val fixClock: (suspend (tz: String) -> String)? = null,
) {
    /** Active le client NTP du routeur. */
    private suspend fun enableNtp(): String {
        val first = ops.run("/system/ntp/client/set", mapOf(
            "enabled" to "yes",
            "servers" to "162.159.200.123,216.239.35.0,pool.ntp.org",
        ))
        if (!first.isFailure) return "synchronisation NTP activée"
        // Champ `servers` refusé : on réessaie avec les champs primary-ntp / secondary-ntp vidés.
        ops.run("/system/ntp/client/set", mapOf(
            "enabled" to "yes",
            "primary-ntp" to "",
            "secondary-ntp" to "",
        )).getOrThrow()
        return "synchronisation NTP activée"
    }
    /** Règle l'heure via [fixClock] s'il existe, sinon active le NTP. */
    private suspend fun setTime(tz: String): String {
        fixClock?.let { return it(tz) }
        return enableNtp() + " · l'heure se règle dans la minute"
    }



    companion object {
        /** Durée → ms (null si aucune mesure). */
        fun ms(v: String): Int? {
            val s = v.trim()
            if (s.isBlank()) return null
            Regex("").find(s)?.let { return it.groupValues[1].toInt() }
            if (Regex("").containsMatchIn(s)) return 0
            return s.toIntOrNull()
        }

        /** Durée RouterOS → secondes (null si vide ou illisible). */
        fun secs(v: String?): Long? {
            val s = v?.trim().orEmpty()
            if (s.isBlank()) return null
            Regex("").find(s)?.let { m ->
                return m.groupValues[1].toLong() * 3600 + m.groupValues[2].toLong() * 60 + m.groupValues[3].toLong()
            }
            var tot = 0L; var any = false
            for (m in Regex("").findAll(s)) {
                any = true; val n = m.groupValues[1].toLong()
                tot += n * when (m.groupValues[2]) { "d" -> 86400; "h" -> 3600; "m" -> 60; "w" -> 604800; else -> 1 }
            }
            return if (any) tot else null
        }

        /** Taille d'un pool depuis sa plage RouterOS "min-max,min-max" (0 si illisible). */
        fun poolSize(ranges: String): Int {
            var total = 0
            for (range in ranges.split(',').map { it.trim() }.filter { it.isNotBlank() }) {
                val (a, b) = range.split('-').let { it[0].trim() to (it.getOrNull(1)?.trim() ?: it[0].trim()) }
                val lo = ip(a); val hi = ip(b)
                if (lo != null && hi != null && hi >= lo) total += (hi - lo + 1).toInt()
            }
            return total
        }
        /** Adresse IPv4 → entier (null si elle n'a pas quatre octets lisibles). */
        private fun ip(v: String): Long? {
            val p = v.split('.').mapNotNull { it.toIntOrNull() }.takeIf { it.size == 4 } ?: return null
            return p.fold(0L) { acc, o -> (acc shl 8) or o.toLong() }
        }
    }

    /** Résultat d'un ping. */
    data class Ping(val sent: Int, val received: Int, val avgMs: Int?, val error: String?) {
        val loss: Int get() = if (sent == 0) 100 else ((sent - received) * 100) / sent
    }
}
