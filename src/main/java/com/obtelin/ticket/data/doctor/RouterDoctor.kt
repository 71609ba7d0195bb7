package com.obtelin.ticket.data.doctor

import com.obtelin.ticket.data.security.RouterOps
import java.util.concurrent.CancellationException
import kotlin.math.max

/**
 * RouterDoctor runs diagnostic commands through the supplied RouterOps and turns the returned rows
 * into summary values such as Ping.
 */
class RouterDoctor(
    private val ops: RouterOps,
    // Optional clock-fix hook; null when not supplied.
    private val fixClock: (suspend (host: String) -> String)? = null,
) {
    companion object {
        /** Public NTP servers, comma-separated. */
        const val NTP = "162.159.200.123,216.239.35.0,pool.ntp.org"
    }

    /**
     * A row counts as disabled only when its "disabled" entry is exactly "true" or "yes"; a
     * missing entry means the row is enabled.
     */
    private fun off(r: Map<String, String>) = r["disabled"] == "true" || r["disabled"] == "yes"
    private fun on(r: Map<String, String>) = !off(r)
    /** Accepts both boolean spellings, `true` and `yes`. */
    private fun yes(v: String?) = v == "true" || v == "yes"

    suspend fun ping(address: String, count: Int = 3): Ping {
        val rows = ops.call("/ping",
            mapOf("address" to address, "count" to "$count", "interval" to "300ms"))
            .onFailure {
                // Cancellation is rethrown so the coroutine stops instead of being reported as a
                // failed ping.
                if (it is CancellationException) throw it
                // A failed call reports nothing received, with the error message.
                return Ping(sent = count, received = 0, avgMs = null, error = it.message ?: "")
            }
            .getOrDefault(emptyList())
        // Rows whose time is missing or that ms() cannot parse are skipped.
        val rtts = rows.mapNotNull { it["time"]?.ms() }
        // Received is the larger of the rows carrying a `time` and the highest
        // `received` value reported by any row.
        val received = max(rtts.size, rows.mapNotNull { it["received"]?.toIntOrNull() }.maxOrNull() ?: 0)
        // Prefer the `avg-rtt` of the last row that has one; otherwise average
        // the per-row times.
        val avg = rows.lastOrNull { !it["avg-rtt"].isNullOrBlank() }?.get("avg-rtt")?.ms()
            ?: rtts.takeIf { it.isNotEmpty() }?.average()?.toInt()
        // Received is capped at count; for example, count 3 with a row reporting received 5 gives
        // 3.
        return Ping(sent = count, received = received.coerceAtMost(count), avgMs = avg, error = null)
    }

}
