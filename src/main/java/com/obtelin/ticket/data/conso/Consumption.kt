package com.obtelin.ticket.data.conso

import com.obtelin.ticket.data.access.TempAccess
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.daysUntil
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant

/**
 * Suivi de consommation : relevés RouterOS, deltas entre relevés, répartition par jour.
 *
 * Le script [SAMPLE_SCRIPT] compose une ligne de relevé (date, heure, uptime,
 * compteurs cumulatifs des interfaces et des profils hotspot) et l'ajoute au
 * script [DATA] du routeur, en retirant les plus anciennes lignes au-delà de
 * [MAX_BUFFER] caractères.
 *
 * On lit ces lignes, on calcule les deltas entre relevés (uptime qui régresse =
 * redémarrage : la valeur neuve est comptée depuis 0), et on répartit chaque
 * delta sur les jours qu'il chevauche selon le temps écoulé.
 */
object Consumption {

    /** Jours d'historique conservés. */
    const val KEEP_DAYS = 400

    /** Taille max. (caractères) du buffer de relevés sur le routeur. */
    const val MAX_BUFFER = 40_000

    const val SCHED = "jpc-conso"
    const val DATA = "jpc-conso-data"

    /** Script RouterOS d'un relevé, ajouté au buffer [DATA]. */
    val SAMPLE_SCRIPT = """
:local d [/system clock get date]; :local t [/system clock get time]; :local l (¤d . " " . ¤t . "|up=" . [/system resource get uptime]); :foreach i in=[/interface find where running=yes] do={:local rx [/interface get ¤i rx-byte]; :local tx [/interface get ¤i tx-byte]; :if ((¤rx + ¤tx) > 0) do={:set l (¤l . "|i:" . [/interface get ¤i name] . "=" . ¤rx . "/" . ¤tx)}}; :local pr [:toarray ""]; :foreach u in=[/ip hotspot user find] do={:local p [/ip hotspot user get ¤u profile]; :local b ([/ip hotspot user get ¤u bytes-in] + [/ip hotspot user get ¤u bytes-out]); :if ([:typeof (¤pr->¤p)] = "nothing") do={:set (¤pr->¤p) ¤b} else={:set (¤pr->¤p) ((¤pr->¤p) + ¤b)}}; :foreach a in=[/ip hotspot active find] do={:local n [/ip hotspot active get ¤a user]; :local u [/ip hotspot user find where name=¤n]; :if ([:len ¤u] > 0) do={:local p [/ip hotspot user get ¤u profile]; :local b ([/ip hotspot active get ¤a bytes-in] + [/ip hotspot active get ¤a bytes-out]); :if ([:typeof (¤pr->¤p)] = "nothing") do={:set (¤pr->¤p) ¤b} else={:set (¤pr->¤p) ((¤pr->¤p) + ¤b)}}}; :foreach k,v in=¤pr do={:if (¤v > 0) do={:set l (¤l . "|p:" . ¤k . "=" . ¤v)}}; :local s [/system script find where name="${DATA}"]; :if ([:len ¤s] = 0) do={/system script add name="${DATA}" source=¤l comment="Acme : releves de consommation (ne pas modifier)"} else={:local src [/system script get ¤s source]; :set src (¤src . "\n" . ¤l); :while ([:len ¤src] > ${MAX_BUFFER}) do={:local p [:find ¤src "\n"]; :if ([:typeof ¤p] = "num") do={:set src [:pick ¤src (¤p + 1) [:len ¤src]]} else={:set src ¤l}}; /system script set ¤s source=¤src}
    """.trimIndent().replace("", "$")

    /** Uptime RouterOS → secondes. */
    fun parseUptime(v: String): Long {
        var s = Regex("").find(v)?.let {
            it.groupValues[1].toLong() * 3600 + it.groupValues[2].toLong() * 60 + it.groupValues[3].toLong()
        } ?: 0L
        Regex("").findAll(v.replace(Regex(""), "")).forEach {
            s += it.groupValues[1].toLong() * when (it.groupValues[2]) {
                "" -> 86400
                "" -> 3600
                "" -> 60
                "" -> 604800
                else -> 1
            }
        }
        return s
    }

    fun parseLine(line: String): ConsoSample? {
        val parts = line.trim().split(*charArrayOf())
        if (parts.size < 2) return null
        val dt = parts[0].trim().split(*charArrayOf())
        if (dt.size < 2) return null
        val at = TempAccess.parseRouterDateTime(dt[0], dt[1]) ?: return null
        var uptime = -1L
        val counters = LinkedHashMap<String, Long>()
        for (f in parts.drop(1)) {
            val key = f.substringBefore('=')
            val value = f.substringAfter('=', "")
            when {
                key == "" -> uptime = parseUptime(value)
                key.startsWith("") -> {
                    val rxTx = value.split(*charArrayOf())
                    // Relevé ignoré si le premier compteur est illisible
                    rxTx.getOrNull(0)?.toLongOrNull()?.let { first ->
                        val (rx, tx) = first to (rxTx.getOrNull(1)?.toLongOrNull() ?: 0L)
                        counters[key + ""] = rx; counters[key + ""] = tx
                    }
                }
                key.startsWith("") -> value.toLongOrNull()?.let { counters[key] = it }
            }
        }
        if (uptime < 0) return null
        return ConsoSample(at, uptime, counters)
    }

    /** Parse les lignes du buffer en relevés, triés par date. */
    fun parseBuffer(src: String): List<ConsoSample> =
        src.lines().mapNotNull { parseLine(it) }.sortedBy { it.at }

    private fun epoch(dt: LocalDateTime) = dt.toInstant(TimeZone.UTC).epochSeconds

    /**
     * Ajoute [bytes] à la répartition par jour (clé de bucket [key]) sur
     * l'intervalle [a]→[b], au prorata du temps écoulé par journée calendaire.
     */
    private fun spread(
        a: LocalDateTime, b: LocalDateTime, bytes: Long,
        into: MutableMap<LocalDate, MutableMap<String, Long>>, key: String,
    ) {
        if (bytes <= 0) return
        val firstDay = a.date
        val lastDay = b.date
        if (firstDay.daysUntil(lastDay) <= 0) {
            into.getOrPut(lastDay) { mutableMapOf() }.merge(key, bytes, Long::plus)
            return
        }
        val totalSecs = (epoch(b) - epoch(a)).coerceAtLeast(1)
        var remaining = bytes
        var cursor = a
        var day = firstDay
        while (true) {
            val end = if (day == lastDay) b
            else LocalDateTime(day.plus(1, DateTimeUnit.DAY), LocalTime(0, 0))
            val share = if (day == lastDay) remaining
            else (bytes.toDouble() * (epoch(end) - epoch(cursor)) / totalSecs).toLong()
            into.getOrPut(day) { mutableMapOf() }.merge(key, share, Long::plus)
            remaining -= share
            if (day == lastDay) break
            day = day.plus(1, DateTimeUnit.DAY)
            cursor = end
        }
    }

    /**
     * Ingère nos relevés dans l'historique : calcule les deltas entre
     * échantillons (reboot si l'uptime a régressé), les répartit sur les jours,
     * taille à [KEEP_DAYS]. Renvoie le nouvel historique.
     */
    fun ingest(h: ConsoHistory, samples: List<ConsoSample>): ConsoHistory {
        val days = LinkedHashMap<LocalDate, MutableMap<String, Long>>()
        h.days.forEach { (d, m) -> days[d] = m.toMutableMap() }
        var last = h.last
        samples.sortedBy { it.at }.forEach { s ->
            val prev = last
            if (prev != null) {
                // Relevé déjà vu ou antérieur : ignoré
                if (s.at <= prev.at) return@forEach
                val rebooted = s.uptimeSec + 60 < prev.uptimeSec
                s.counters.forEach { (key, cur) ->
                    val before = prev.counters[key]
                    val delta = when {
                        rebooted -> cur                      // reboot : compté depuis 0
                        before == null -> 0L                 // premier relevé vu
                        cur >= before -> cur - before
                        key.startsWith("") -> 0L             // décroissance sur clé préfixée : ignorée
                        else -> cur
                    }
                    spread(prev.at, s.at, delta, days, key)
                }
            }
            last = s
        }
        val cutoff = last?.at?.date?.plus(-KEEP_DAYS, DateTimeUnit.DAY)
        val kept = days.filterKeys { cutoff == null || it >= cutoff }.toSortedMap()
        return ConsoHistory(kept, last)
    }

    // — Persistance ——————————————————————————————————————————————————————

    /** Texte : ligne spéciale `last`, puis `date|clé1=v1|clé2=v2…`. */
    fun encode(h: ConsoHistory): String = buildString {
        append("# Acme consommation v1\n")
        h.last?.let { ls ->
            append("last|${ls.at}|${ls.uptimeSec}|${ls.counters.entries.joinToString("|") { "${it.key}=${it.value}" }}\n")
        }
        h.days.toSortedMap().forEach { (d, m) ->
            append("$d|${m.filterValues { it > 0 }.entries.joinToString("|") { "${it.key}=${it.value}" }}\n")
        }
    }

    fun decode(src: String?): ConsoHistory {
        if (src.isNullOrBlank()) return ConsoHistory()
        val days = sortedMapOf<LocalDate, Map<String, Long>>()
        var last: ConsoSample? = null
        src.lines().filter { it.isNotBlank() && !it.startsWith("#") }.forEach { line ->
            val f = line.split(*charArrayOf())
            runCatching {
                if (f[0] == "last") last = ConsoSample(
                    LocalDateTime.parse(f[1]), f[2].toLong(),
                    f.drop(3).filter { '=' in it }
                        .associate { it.substringBeforeLast('=') to it.substringAfterLast('=').toLongOrNull().let { v -> v ?: 0L } },
                )
                else days[LocalDate.parse(f[0])] = f.drop(1).filter { '=' in it }
                    .associate { it.substringBeforeLast('=') to it.substringAfterLast('=').toLongOrNull().let { v -> v ?: 0L } }
            }
        }
        return ConsoHistory(days, last)
    }

    // — Calculs & répartition ————————————————————————————————————————————

    /** Premier jour du cycle contenant [day], selon le jour de coupure choisi. */
    fun cycleStartFor(day: LocalDate, cycleDay: Int): LocalDate {
        val cd = cycleDay.coerceIn(1, 28)
        val thisMonth = LocalDate(day.year, day.monthNumber, cd)
        return if (day >= thisMonth) thisMonth else thisMonth.plus(-1, DateTimeUnit.MONTH)
    }

    /** Interfaces vues dans l'historique, triées. */
    fun interfaces(h: ConsoHistory): List<String> = h.days.values
        .asSequence().flatMap { it.keys.asSequence() }.filter { it.startsWith("") }
        .map { it.removePrefix("").substringBeforeLast(':') }.distinct().sorted().toList()

    /**
     * Total internet d'une journée. Si [wan] est renseigné, on somme ces
     * interfaces en haut/bas. Sinon, on prend le groupe d'interfaces dont le
     * cumul est le plus élevé.
     */
    fun dayTotal(m: Map<String, Long>, wan: List<String>): Long {
        if (wan.isNotEmpty()) {
            var total = 0L
            wan.forEach { total += (m["" + it + ""] ?: 0) + (m["" + it + ""] ?: 0) }
            return total
        }
        val byIf = m.keys.asSequence().filter { it.startsWith("") }
            .groupBy { it.removePrefix("").substringBeforeLast(':') }
            .mapValues { (_, keys) -> keys.sumOf { m[it] ?: 0L } }
        return byIf.values.maxOrNull() ?: 0L
    }

    private fun reportTotal(h: ConsoHistory, wan: List<String>, d: LocalDate): Long =
        h.days[d]?.let { dayTotal(it, wan) } ?: 0L

    private fun reportSumRange(h: ConsoHistory, a: LocalDate, b: LocalDate, key: (Map<String, Long>) -> Long): Long {
        var s = 0L
        h.days.filterKeys { a <= it && it < b }.values.forEach { s += key(it) }
        return s
    }

    /** Rapport complet de l'historique rapporté à la période de coupure + [s]. */
    fun report(h: ConsoHistory, wan: List<String>, today: LocalDate, s: ConsoSettings): ConsoReport {
        val periodStart = cycleStartFor(today, s.cycleDay)
        val periodEnd = periodStart.plus(1, DateTimeUnit.MONTH)
        val prevStart = periodStart.plus(-1, DateTimeUnit.MONTH)
        val total = reportSumRange(h, periodStart, periodEnd) { dayTotal(it, wan) }
        val elapsed = (periodStart.daysUntil(today) + 1).coerceAtLeast(1)
        val totalDays = periodStart.daysUntil(periodEnd)
        val avg = total / elapsed
        val quota = s.quotaGb?.takeIf { it > 0 }?.let { (it * 1024L * 1024 * 1024).toLong() }
        val ifList = interfaces(h)
        val byWan = ifList.map { iface ->
            iface to reportSumRange(h, periodStart, periodEnd) { (it["" + iface + ""] ?: 0) + (it["" + iface + ""] ?: 0) }
        }.filter { it.second > 0 }.sortedByDescending { it.second }
        val profiles = h.days.values.asSequence().flatMap { it.keys.asSequence() }.filter { it.startsWith("") }.distinct().toList()
            .map { p ->
                Triple(p.removePrefix(""),
                    reportSumRange(h, periodStart, periodEnd) { it[p] ?: 0 },
                    reportSumRange(h, prevStart, periodStart) { it[p] ?: 0 })
            }.filter { it.second > 0 || it.third > 0 }.sortedByDescending { it.second }
        val last30 = (29 downTo 0).map { today.plus(-it, DateTimeUnit.DAY) }.map { it to reportTotal(h, wan, it) }
        val history = (5 downTo 0).map { periodStart.plus(-it, DateTimeUnit.MONTH) }
            .map { ps -> ps to reportSumRange(h, ps, ps.plus(1, DateTimeUnit.MONTH)) { dayTotal(it, wan) } }
        return ConsoReport(
            today = reportTotal(h, wan, today),
            yesterday = reportTotal(h, wan, today.plus(-1, DateTimeUnit.DAY)),
            cycleStart = periodStart, cycleEnd = periodEnd, cycleTotal = total, previousCycleTotal = reportSumRange(h, prevStart, periodStart) { dayTotal(it, wan) },
            daysElapsed = elapsed, daysInCycle = totalDays, averagePerDay = avg, projection = avg * totalDays,
            quotaBytes = quota, quotaFraction = quota?.let { total.toDouble() / it }?.toFloat(),
            daily = last30, interfaces = byWan, plans = profiles, months = history, wan = wan,
        )
    }

    fun csv(h: ConsoHistory, wan: List<String>): String = buildString {
        val ifaces = interfaces(h)
        val profiles = h.days.values.asSequence().flatMap { it.keys.asSequence() }.filter { it.startsWith("") }.distinct().sorted().toList()
        append((listOf("jour", "total_internet_octets") + ifaces.map { "${it}_octets" } + profiles.map { "forfait_${it.removePrefix("")}_octets" }).joinToString(";")).append('\n')
        h.days.toSortedMap().forEach { (d, m) ->
            append((listOf(d.toString(), dayTotal(m, wan).toString()) + ifaces.map { ((m["" + it + ""] ?: 0) + (m["" + it + ""] ?: 0)).toString() } + profiles.map { (m[it] ?: 0).toString() }).joinToString(";")).append('\n')
        }
    }

    /** Octets → nombre lisible sans unité : To à 0,01 près, Go à 0,1 près, puis Mo et Ko entiers. */
    fun gb(b: Long): String = when {
        b >= 1024L * 1024 * 1024 * 1000 -> "${(b / (1024.0 * 1024 * 1024 * 1024) * 100).toLong() / 100.0}" // To
        b >= 1024L * 1024 * 1024 -> "${(b / (1024.0 * 1024 * 1024) * 10).toLong() / 10.0}"
        b >= 1024L * 1024 -> "${b / (1024 * 1024)}"
        b > 0 -> "${b / 1024}"
        else -> "0"
    }
}
