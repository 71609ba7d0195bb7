/*
 * Helpers that format numbers for display and convert duration text into whole minutes.
 */
package com.obtelin.ticket.data.repository

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Whole values print without decimals (2.0 gives "2"); other values are truncated toward zero to
 * two decimals, so 3.456 gives 3.45.
 */
internal fun fmtNum(v: Double): String {
    val l = v.toLong()
    return if (v == l.toDouble()) l.toString()
    else if (!v.isFinite()) ((v * 100).toLong() / 100.0).toString()
    else BigDecimal.valueOf(v).setScale(2, RoundingMode.DOWN).toDouble().toString()
}

/** Parses durations such as 03:10:00, 6m and 2d 01:02:03 into whole minutes. */
internal fun parseDurationMinutes(s: String): Long {
    val t = s.trim().lowercase()
    if (t.isBlank() || t == "none" || t == "0s") return 0
    var minutes = 0L
    // Unit tokens are summed and seconds are floored, so "90s" adds 1.
    Regex("""(\d+)\s*([wdhms])""").findAll(t).forEach { match ->
        val amount = match.groupValues[1].toLongOrNull() ?: 0L
        minutes += when (match.groupValues[2]) {
            "w" -> amount * 7 * 24 * 60
            "d" -> amount * 24 * 60
            "h" -> amount * 60
            "m" -> amount
            "s" -> amount / 60
            else -> 0L
        }
    }
    // Only the first h:mm:ss group counts, and its seconds are dropped: "2d 01:02:03" gives 2880 +
    // 62 = 2942.
    Regex("""(\d{1,2}):(\d{2}):(\d{2})""").find(t)?.let { match ->
        val hours = match.groupValues[1].toLongOrNull() ?: 0L
        val mins = match.groupValues[2].toLongOrNull() ?: 0L
        minutes += hours * 60 + mins
    }
    return minutes
}
