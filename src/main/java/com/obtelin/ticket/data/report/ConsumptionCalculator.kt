/*
 * Aggregates router user rows into a per-plan consumption report for one time window. compute
 * walks each row once, filling a per-profile accumulator plus running byte totals, a top-voucher
 * list and a per-day sold map. Idle stock is counted before the window filter, so it ignores the
 * window. Plans are then priced, filtered and sorted, and the report totals are summed from them.
 */
package com.obtelin.ticket.data.report

import com.obtelin.ticket.data.expiry.ProfileEngine
import com.obtelin.ticket.data.expiry.VoucherClassifier
import com.obtelin.ticket.data.routeros.MikrotikScripts
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

/**
 * Pure aggregation of the already-loaded router user rows into a [ConsumptionReport].
 *
 * The window is keyed on each voucher's sell day, derived from the timestamp in its `comment`
 * minus the profile's [ProfileEngine.validitySeconds]. Vouchers that were never redeemed are
 * counted per plan as idle stock.
 */
object ConsumptionCalculator {

    /**
     * A null now disables windowing the same way a window without days does, so every used voucher
     * counts.
     */
    fun compute(
        rows: List<Map<String, String>>,
        profiles: Map<String, ProfileEngine>,
        prices: Map<String, Double>,
        now: LocalDateTime?,
        window: ConsumptionWindow,
    ): ConsumptionReport {
        // Per-profile running sums: vouchers sold, bytes in both directions, uptime seconds and
        // idle unredeemed stock.
        data class Acc(var sold: Int = 0, var bytes: Long = 0, var up: Long = 0, var unused: Int = 0)

        val tz = TimeZone.UTC
        val nowMs = now?.toInstant(tz)?.toEpochMilliseconds()
        val windowDays = window.days
        // A null start means no window filter; for a seven-day window the start is nowMs minus
        // 604,800,000 ms.
        val startMs = when {
            windowDays == null || nowMs == null -> null
            // Start of today in UTC (00:00:00), not a rolling `nowMs - 24h`.
            window == ConsumptionWindow.TODAY -> LocalDateTime(now!!.year, now.monthNumber, now.dayOfMonth, 0, 0, 0, 0)
                .toInstant(tz).toEpochMilliseconds()
            else -> nowMs - windowDays * 86_400_000L
        }
        val accByProfile = LinkedHashMap<String, Acc>()
        val topList = ArrayList<VoucherConsumption>()
        val dailySold = sortedMapOf<String, Int>()
        var bytesDownTotal = 0L
        var bytesUpTotal = 0L
        var undated = 0

        for (row in rows) {
            // Rows with a missing or blank name are dropped, as are rows named default-trial.
            val user = row["name"]?.takeIf { it.isNotBlank() } ?: continue
            if (user == "default-trial") continue
            val prof = row["profile"].orEmpty().ifBlank { "default" }
            val comment = row["comment"].orEmpty().trim()
            val cl = comment.lowercase()
            val bIn = row["bytes-in"]?.toLongOrNull() ?: 0L
            val bOut = row["bytes-out"]?.toLongOrNull() ?: 0L
            val secondsUsed = VoucherClassifier.durationSeconds(row["uptime"])
            // Any uptime > 0 means the voucher was actually used at some point.
            val wasUsed = secondsUsed > 0L

            // A comment that is none of the known voucher forms only counts if its profile carries the marker.
            val jpRow = cl.isNotEmpty() && !cl.startsWith("vc") && !cl.startsWith("up") &&
                !cl.startsWith(MikrotikScripts.EXPIRED_PREFIX) && VoucherClassifier.parseIso(comment) == null
            // Such a row is skipped entirely when its profile is unknown or lacks the marker,
            // before any accumulator exists for it.
            if (jpRow) {
                val cfg = profiles[prof]
                if (cfg == null || !cfg.hasMarker) continue
            }

            val acc = accByProfile.getOrPut(prof) { Acc() }
            // The accumulator is created before this check, so a profile with only disabled idle
            // vouchers still gets an entry, which is filtered out later.
            if (!wasUsed && bIn + bOut <= 0L && (cl.isEmpty() || cl.startsWith("vc") || cl.startsWith("up"))) {
                // Never redeemed: idle stock, unless the voucher is disabled.
                if (row["disabled"] != "true") acc.unused++
                continue
            }

            // Removing the prefix lets both bare ISO comments and those prefixed with "jpx " yield
            // a stamp.
            val isoPart = comment.removePrefix(MikrotikScripts.EXPIRED_PREFIX).trim()
            val stampMs = VoucherClassifier.parseIso(isoPart)?.toInstant(tz)?.toEpochMilliseconds()
            // Sell day = comment stamp minus the profile's validity.
            val validity = profiles[prof]?.validitySeconds ?: 0L
            // Example: a stamp at 1,000,000,000 ms with a 3,600 s validity gives a sell day of
            // 996,400,000 ms; no stamp or zero validity leaves it null.
            val sellDayMs = if (stampMs != null && validity > 0) stampMs - validity * 1000 else null
            // Windowed modes only count vouchers whose sell day is inside the window; used vouchers
            // without a derivable sell day are counted as undated instead.
            if (startMs != null) {
                if (sellDayMs == null) { undated++; continue }
                if (sellDayMs < startMs) continue
            }

            acc.sold++
            acc.bytes += bIn + bOut
            acc.up += secondsUsed
            // bytes-out is tallied as download and bytes-in as upload.
            bytesDownTotal += bOut
            bytesUpTotal += bIn
            val soldDate = sellDayMs?.let { Instant.fromEpochMilliseconds(it).toLocalDateTime(tz) }
            // Keys are yyyy-MM-dd date strings, so the sorted map orders them chronologically;
            // sales without a sell day add nothing here.
            soldDate?.let { d ->
                val k = d.date.toString()
                dailySold[k] = (dailySold[k] ?: 0) + 1
            }
            topList.add(VoucherConsumption(user, prof, bIn + bOut, secondsUsed, soldDate))
        }

        // Per-plan price precedence: the operator's own price table wins over the profile's price,
        // and that over the profile's sellingPrice.
        val plans = accByProfile.map { (p, a) ->
            val op = prices[p]?.takeIf { it > 0 }
            // A price-table entry of zero or less falls through to the profile price, and a
            // non-positive or unparseable profile price falls through to sellingPrice as parsed;
            // otherwise 0.0.
            val priStr = op ?: profiles[p]?.price?.toDoubleOrNull()?.takeIf { it > 0 }
                ?: profiles[p]?.sellingPrice?.toDoubleOrNull()
                ?: 0.0
            val effectivePri = priStr
            // Plans with neither sales nor idle stock are dropped, then sorted by revenue times
            // 1,000,000 plus sold, so revenue 2.0 with 3 sold scores 2,000,003 and beats revenue
            // 1.0 with 900 sold.
            PlanConsumption(
                profile = p,
                price = effectivePri,
                sold = a.sold,
                revenue = a.sold * effectivePri,
                bytes = a.bytes,
                uptimeSeconds = a.up,
                unusedStock = a.unused,
            )
        }.filter { it.sold > 0 || it.unusedStock > 0 }
            // Order by revenue first, then by sold count.
            .sortedByDescending { it.revenue * 1_000_000.0 + it.sold }
        // Top vouchers are the ten with the most bytes; undated is reported as 0 in all-time mode,
        // and only the latest 31 dated days are kept.
        val report = ConsumptionReport(
            window = window,
            plans = plans,
            topVouchers = topList.sortedByDescending { it.bytes }.take(10),
            soldTotal = plans.sumOf { it.sold },
            revenueTotal = plans.sumOf { it.revenue },
            bytesTotal = plans.sumOf { it.bytes },
            bytesDown = bytesDownTotal,
            bytesUp = bytesUpTotal,
            uptimeTotalSeconds = plans.sumOf { it.uptimeSeconds },
            unusedTotal = plans.sumOf { it.unusedStock },
            undatedUsed = if (window == ConsumptionWindow.ALL) 0 else undated,
            dailySold = dailySold.entries.map { it.key to it.value }.takeLast(31),
        )
        return report
    }
}
