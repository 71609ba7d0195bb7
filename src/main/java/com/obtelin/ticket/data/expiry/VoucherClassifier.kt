/*
 * Sorts one RouterOS hotspot user row into a VoucherHealth verdict, wrapped in a VoucherCheck.
 * classify reads the row's comment, usage counters, limit-uptime and the profile's ProfileEngine.
 * It tries the ISO date parser first and uses the legacy month-name parser only when the ISO
 * parser fails. Both parsers match only at the start of the trimmed comment and return null
 * instead of throwing on impossible dates. formatIso writes the same ISO layout that parseIso
 * reads.
 */
package com.obtelin.ticket.data.expiry

import com.obtelin.ticket.data.routeros.MikrotikScripts
import kotlinx.datetime.LocalDateTime

/**
 * Classifies hotspot voucher rows by their comment, usage and profile engine. Durations are parsed
 * with [MikrotikScripts.validitySeconds].
 */
object VoucherClassifier {
    /**
     * The order matters, because the list index plus one is the month number.
     */
    private val months = listOf("jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec")

    // yyyy-MM-dd HH:mm[:ss]  OR  mmm/dd/yyyy HH:mm[:ss] must lead the string.
    private val isoRegex = Regex("^(\\d{4})-(\\d{2})-(\\d{2}) (\\d{2}):(\\d{2})(?::(\\d{2}))?")
    /**
     * The year group may be empty or non-numeric, in which case parseLegacy substitutes the
     * fallback year.
     */
    private val legacyRegex = Regex("^([a-z]{3})/(\\d{2})/([^ ]*) (\\d{2}):(\\d{2})(?::(\\d{2}))?")

    // vc-*/up-* with a batch number and a dd.dd.dd batch stamp.
    private val batchRegex = Regex("^(?:vc|up)-(\\d{2,4})-(\\d{2}\\.\\d{2}\\.\\d{2})")

    /** `yyyy-MM-dd HH:mm[:ss]` leading the comment → LocalDateTime, or null if absent or invalid. */
    fun parseIso(comment: String): LocalDateTime? {
        val m = isoRegex.find(comment.trim()) ?: return null
        val g = m.groupValues
        return runCatching {
            // runCatching turns impossible values such as month 13 or hour 25 into null; an absent
            // seconds group is the empty string, so seconds become 0.
            LocalDateTime(g[1].toInt(), g[2].toInt(), g[3].toInt(), g[4].toInt(), g[5].toInt(), g[6].takeIf { it.isNotBlank() }?.toInt() ?: 0)
        }.getOrNull()
    }

    /** `mmm/dd/yyyy HH:mm[:ss]`. A missing or out-of-range year → [fallbackYear]. */
    fun parseLegacy(comment: String, fallbackYear: Int): LocalDateTime? {
        val m = legacyRegex.find(comment.trim().lowercase()) ?: return null
        val g = m.groupValues
        // indexOf gives -1 for an unknown abbreviation, so mi is 0 exactly when the month is not
        // recognised.
        val mi = months.indexOf(g[1]) + 1
        if (mi == 0) return null
        // For "jan/05/1999 10:00" the year 1999 lies outside 2000..2100, so fallbackYear is used;
        // an empty year is handled the same way.
        val yearInt = g[3].toIntOrNull()?.takeIf { it in 2000..2100 } ?: fallbackYear
        return runCatching {
            LocalDateTime(yearInt, mi, g[2].toInt(), g[4].toInt(), g[5].toInt(), g[6].takeIf { it.isNotBlank() }?.toInt() ?: 0)
        }.getOrNull()
    }

    /** Formats as `yyyy-MM-dd HH:mm:ss`. */
    fun formatIso(d: LocalDateTime): String {
        fun p(n: Int) = n.toString().padStart(2, '0')
        return "${d.year.toString().padStart(4, '0')}-${p(d.monthNumber)}-${p(d.dayOfMonth)} ${p(d.hour)}:${p(d.minute)}:${p(d.second)}"
    }

    /** RouterOS duration → seconds (reuses MikrotikScripts parser). */
    fun durationSeconds(value: String?): Long = MikrotikScripts.validitySeconds(value ?: "")

    /** Classifies one hotspot user row; null for rows without a name and for `default-trial`.
     *  [profiles] may be empty → engine-dependent status degrades. */
    fun classify(
        row: Map<String, String>,
        profiles: Map<String, ProfileEngine>,
        now: LocalDateTime?,
    ): VoucherCheck? {
        val name = row["name"]?.takeIf { it.isNotBlank() } ?: return null
        if (name == "default-trial") return null

        val comment = (row["comment"] ?: "").trim()
        val clc = comment.lowercase()
        val disabled = row["disabled"] == "true"
        val up = durationSeconds(row["uptime"])
        val bytes = (row["bytes-in"]?.toLongOrNull() ?: 0L) + (row["bytes-out"]?.toLongOrNull() ?: 0L)
        val prof = (row["profile"] ?: "").ifBlank { "default" }
        val pe = profiles[prof]
        val lu = row["limit-uptime"] ?: ""
        // A limit of "1s", a blank limit, or one that parses to zero seconds does not count as a
        // real limit.
        val real = lu.isNotBlank() && lu != "1s" && durationSeconds(lu) > 0
        val engine = pe?.hasMarker == true || real // profile marker or a real uptime limit
        val wratched = batchRegex.find(clc)

        fun of(h: VoucherHealth, r: LocalDateTime? = null) = VoucherCheck(
            row[".id"] ?: "", name, prof, comment, disabled,
            up, bytes, h, r,
            wratched?.groupValues?.get(1), wratched?.groupValues?.get(2),
        )

        // "jpx " comments: retained expired voucher, or a leftover notice when limited to 1s.
        if (clc.startsWith(MikrotikScripts.EXPIRED_PREFIX)) {
            // Skips the four-character prefix, so the date must follow it directly.
            val r = parseIso(comment.substring(4))
            // A missing limit-uptime also differs from "1s", so only an enabled row limited to
            // exactly 1s becomes NOTICE_RESIDUE.
            if (disabled || row["limit-uptime"] != "1s") return of(VoucherHealth.EXPIRED_RETAINED, r)
            return of(VoucherHealth.NOTICE_RESIDUE, r)
        }

        // Empty comments and vc/up batch comments carry no expiry date.
        val unmanagedName = clc.isEmpty() || clc.startsWith("vc") || clc.startsWith("up")
        val iso = parseIso(comment)
        // Legacy parsing runs only when ISO parsing failed; when now is null a fixed year is used
        // instead.
        val legacy = if (iso == null) parseLegacy(comment, now?.year ?: 2026) else null
        fun anyUsage() = up > 0 || bytes > 0
        return when {
            // After the jpx branch, being disabled overrides every other check.
            disabled -> of(VoucherHealth.DISABLED, iso ?: legacy)

            // No expiry comment: decided by usage and by whether the profile has an engine.
            unmanagedName -> when {
                // Only an empty comment gives UNMANAGED here; a vc/up comment with no engine and
                // no usage falls through to PROFILE_WITHOUT_ENGINE.
                !engine && !anyUsage() && clc.isEmpty() -> of(VoucherHealth.UNMANAGED)
                !engine -> of(VoucherHealth.PROFILE_WITHOUT_ENGINE)
                // RUNNING needs usage plus a real uptime limit on a profile without the marker; a
                // marked profile with usage gives USED_WITHOUT_EXPIRY.
                anyUsage() && real && pe?.hasMarker != true -> of(VoucherHealth.RUNNING)
                anyUsage() -> of(VoucherHealth.USED_WITHOUT_EXPIRY)
                else -> of(VoucherHealth.NEW)
            }

            // Comment carries an expiry date.
            else -> when {
                iso != null -> when {
                    // Expiry is checked before the engine, so an elapsed date is reported even on
                    // a profile without an engine; when now is null both of these cases are
                    // skipped.
                    now != null && iso <= now && row["limit-uptime"] == "1s" -> of(VoucherHealth.NOTICE_RESIDUE, iso)
                    now != null && iso <= now -> of(VoucherHealth.EXPIRED_STILL_ACTIVE, iso)
                    !engine -> of(VoucherHealth.PROFILE_WITHOUT_ENGINE, iso)
                    else -> of(VoucherHealth.RUNNING, iso)
                }
                // A legacy date that did parse is still reported as UNREADABLE_DATE, with the
                // parsed value attached.
                legacy != null -> of(VoucherHealth.UNREADABLE_DATE, legacy)
                // Catches month-prefixed dates too malformed for legacyRegex, for example
                // "jan/5/x", whose one-digit day fails the two-digit match.
                clc.contains("/") && clc.length >= 6 && months.any { clc.startsWith("$it/") } -> of(VoucherHealth.UNREADABLE_DATE)
                else -> of(VoucherHealth.UNMANAGED)
            }
        }
    }
}
